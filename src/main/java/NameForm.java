/*
 * Asks the player for a name to store with a finished game's score. The field starts with
 * FiremenCanvas.statusText and takes up to 10 characters. On OK the name joins the canvas's score
 * table, which is then sorted and saved; the raw text goes back into statusText, music restarts
 * and the canvas is shown again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameForm extends Form implements CommandListener {

    TextField nameField;
    int score;
    boolean submitting = false;

    public NameForm(int score) {
        super(FirescueMidlet.gameTitle);
        nameField = new TextField("Enter name:", FiremenCanvas.statusText, 10, TextField.ANY);
        this.score = score;
        append(nameField);
        addCommand(new Command("OK", Command.OK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            // Later OK presses are ignored, so one name adds only one score entry.
            if (submitting) {
                return;
            }
            submitting = true;
            // Lowercased because the bitmap font has no uppercase glyphs.
            FirescueMidlet.gameCanvas.addScore(nameField.getString().toLowerCase(), score);
            FirescueMidlet.gameCanvas.sortScores();
            FirescueMidlet.gameCanvas.saveScores();
            FiremenCanvas.statusText = nameField.getString();
            FiremenCanvas.phase = FiremenCanvas.STATE_SCORE_WAIT;
            FirescueMidlet.soundPlayer.playMusicLoop();
            Display.getDisplay(FirescueMidlet.instance).setCurrent(FirescueMidlet.gameCanvas);
        }
    }
}
