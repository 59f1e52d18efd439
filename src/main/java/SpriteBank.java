/*
 * Loads every frame of the packed resource "/<name>.bin" into memory. The stream holds an
 * unsigned-byte frame count, then for each frame a length, eight header bytes and image data
 * decoded with Image.createImage. Progress goes into FirescueMidlet.loadProgress and loadTotal,
 * and loadingCanvas is repainted after each frame, so it must exist before construction. Any
 * exception ends loading silently and leaves the remaining entries unset.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

class SpriteBank {

    private StringBuffer pathBuffer = new StringBuffer();
    SpriteFrame[] frames;

    SpriteBank(String name) {
        try {
            pathBuffer.setLength(0);
            pathBuffer.append("/");
            pathBuffer.append(name);
            pathBuffer.append(".bin");
            // The leading slash resolves the name from the root of the application's resources.
            InputStream resourceAsStream = pathBuffer.getClass().getResourceAsStream(pathBuffer.toString());
            DataInputStream data = new DataInputStream(resourceAsStream);
            int frameCount = data.readUnsignedByte();
            FirescueMidlet.loadProgress = 0;
            FirescueMidlet.loadTotal = frameCount;
            frames = new SpriteFrame[frameCount];
            for (int i = 0; i < frameCount; ++i) {
                frames[i] = new SpriteFrame(resourceAsStream, data, -1);
                ++FirescueMidlet.loadProgress;
                // serviceRepaints waits for the progress paint to finish, so the display updates
                // during this synchronous load.
                FirescueMidlet.loadingCanvas.repaint();
                FirescueMidlet.loadingCanvas.serviceRepaints();
            }
            resourceAsStream.close();
        } catch (Exception ex) {
        }
    }

    void unload() {
        for (int i = 0; i < frames.length; ++i) {
            if (frames[i] != null) {
                frames[i].image = null;
                frames[i] = null;
            }
        }
        pathBuffer = null;
        System.gc();
    }

    Image getFrameImage(int index) {
        // Returns null for a slot left empty by a failed load or by unload.
        return frames[index] == null ? null : frames[index].image;
    }

    class SpriteFrame {

        Image image;
        int frameWidth;
        int frameHeight;
        int offsetX;
        int offsetY;
        int delay;
        int ticks;
        int loops;
        int anchorX;
        int anchorY;

        SpriteFrame(InputStream input, DataInputStream data, int length) throws Exception {
            // a length of -1 means the image size is read from the stream
            byte[] bytes = new byte[length == -1 ? data.readShort() : length];
            frameWidth = data.readUnsignedByte();
            frameHeight = data.readUnsignedByte();
            offsetX = data.readUnsignedByte();
            offsetY = data.readUnsignedByte();
            delay = data.readUnsignedByte();
            ticks = data.readUnsignedByte();
            loops = data.readUnsignedByte();
            anchorX = data.readUnsignedByte();
            data.readFully(bytes);
            image = Image.createImage(bytes, 0, bytes.length);
        }
    }
}
