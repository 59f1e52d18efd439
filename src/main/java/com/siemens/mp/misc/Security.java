package com.siemens.mp.misc;

/**
 *	This class is used to prompt the user so that he can confirm a certain
 *	action before the program can continue.
 */
public class Security
{

    /** Redirect network connection **/
    public static final int JAVA_CALL = 0;

    /**
     * Read from / write to local files
     **/
    public static final int FILE_IO = 1;

    /** Send an SMS **/
    public static final int SEND_SMS = 2;

    /** Get the phone number a user has assigned to MSISDN **/
    public static final int GET_MDN = 3;

    /** Access the intranet/internet **/
    public static final int NETWORK_ACCESS = 4;

    /**
     * Prompt the user with a message dialog which contains a yes/no question.
     *
     * @param text the text of the question, may be null
     * @param action_type is one of the constants above and describes the
     * kind of action for which the user is asked.
     * @param mem An object where data needed for processing the request
     * is stored.
     * @return TRUE if user confirmed the action, FALSE if he denied it.
     */
    public static native boolean ConfirmationRequest (
	String text,int action_type,Object mem);

    /**
     * Lets the user confirm a certain action on the phone before it will be
     * executed.
     *
     * @param action_type is one of the constants above and describes the
     * kind of action to confirm.
     * @param mem An object where data needed for processing the request
     * is stored.
     * @return TRUE if the user confirmed the action, FALSE if he denied it.
     */
    public static boolean   SecurityCheck(
        int action_type,
        Object mem
    )
    {
	// Passing null as the text leaves the dialog wording to the native code, which chooses it from
	// action_type.
	return ConfirmationRequest(null,action_type,mem);
    }
}
