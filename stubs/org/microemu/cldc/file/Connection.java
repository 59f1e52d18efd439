package org.microemu.cldc.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the Siemens phone's flat file store, which MicroEmulator's Connector opens for
 * "file://name": reads and writes the file of that name in one folder (system property
 * siemens.files, else siemens-files in java.io.tmpdir), the folder the firmware stand-in's io.File
 * natives look in.
 */
public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        File folder = new File(System.getProperty("siemens.files", System.getProperty("java.io.tmpdir") + "/siemens-files"));
        folder.mkdirs();
        final File file = new File(folder, name.substring(name.indexOf("//") + 2));
        return new StreamConnection() {
            public InputStream openInputStream() throws IOException {
                return new FileInputStream(file);
            }

            public DataInputStream openDataInputStream() throws IOException {
                return new DataInputStream(openInputStream());
            }

            public OutputStream openOutputStream() throws IOException {
                // This creates or truncates the file; a JSR-75 FileConnection needs it to exist
                // and keeps its length.
                return new FileOutputStream(file);
            }

            public DataOutputStream openDataOutputStream() throws IOException {
                return new DataOutputStream(openOutputStream());
            }

            public void close() {
            }
        };
    }
}
