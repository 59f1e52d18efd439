package com.siemens.mp.game;

import com.siemens.mp.misc.NativeMem;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Manages an ordered list of GraphicObjects and paints them.
 * @see GraphicObject
 */

public class GraphicObjectManager extends NativeMem {
    /**
     * Kept apart from v; the Java calls never read it.
     */
    private Object nativeObject;

    /**
     * Constructs a GraphicObjectManager
     */
    public GraphicObjectManager() {
        // Native state is created before the field initialiser for v runs, which is fine since
        // createGOManager does not touch v.
        createGOManager();
    }

    /**
     * Creates a GraphicObjectManager
     */
    private native void createGOManager();

    /**
     * A Java-side list of every added object, kept next to the native list; it holds references
     * but its order is not the native draw order.
     */
    private Vector v = new Vector();

    /**
     * Adds a GraphicObject to the back of the ordered GraphicObjects list
     * @param gobject a GraphicObject
     */
    public void addObject(GraphicObject gobject) {
        addObject1(gobject);
        v.addElement(gobject);
    }

    /**
     * Adds a GraphicObject to the back of the ordered GraphicObjects list
     * @param o a GraphicObject
     */
    private native void addObject1(GraphicObject o);

    /**
     * Inserts a GraphicObject into the ordered GraphicObjects list
     * @param gobject  a GraphicObject
     * @param position position where to insert, starting with 0
     */
    public void insertObject(GraphicObject gobject, int position) {
        insertObject1(gobject, position);
        // Appended rather than inserted at position, since only membership of v matters here.
        v.addElement(gobject);
    }

    /**
     * Inserts a GraphicObject into the ordered GraphicObjects list
     * @param o              a GraphicObject
     * @param objectPosition position where to insert, starting with 0
     */
    private native void insertObject1(GraphicObject o, int objectPosition);

    /**
     * Gets the position of a given GraphicObject
     * @param  o a GraphicObject
     * @return   the position of the given GraphicObject
     */
    public native int getObjectPosition(GraphicObject o);

    /**
     * Gets the GraphicObject at a given position
     * @param  objectPosition the position of the wanted GraphicObject
     * @return                the wanted GraphicObject
     */
    public native GraphicObject getObjectAt(int objectPosition);

    /**
     * Deletes a given GraphicObject
     * @param gobject a GraphicObject
     */
    public void deleteObject(GraphicObject gobject) {
        deleteGObject(gobject);
        // removeElement drops only the first matching entry, so an object added twice stays once
        // in v.
        v.removeElement(gobject);
    }

    /**
     * Deletes a given GraphicObject
     * @param o a GraphicObject
     */
    private native void deleteGObject(GraphicObject o);

    
    /**
     * Deletes the GraphicObject at a given position
     * @param position position of the object
     */
    public void deleteObject(int position) {
        // The object is fetched before the native delete, since afterwards the position refers to
        // a different object or none.
        GraphicObject go = this.getObjectAt(position);
        deleteObject1(position);
        v.removeElement(go);
    }

    /**
     * Deletes the GraphicObject at a given position
     * @param objectPosition position of the wanted object
     */
    private native void deleteObject1(int objectPosition);

    /**
     * Paints the managed objects into the given image
     * @param image the target image, ignored if null
     * @param x     the x-coordinate
     * @param y     the y-coordinate
     */
    public void paint(Image image, int x, int y) throws IllegalArgumentException {
        // A null target does nothing instead of raising an error.
        if (image != null)
            paintNative(com.siemens.mp.ui.Image.getNativeImage(image), x, y);
    }

    /**
     * Paints the managed objects into the given extended image
     * @param eimage the target image, ignored if null
     * @param x      the x-coordinate
     * @param y      the y-coordinate
     */
    public void paint(ExtendedImage eimage, int x, int y) throws IllegalArgumentException {
        if (eimage != null)
            paintNative(com.siemens.mp.ui.Image.getNativeImage(eimage.getImage()), x, y);
    }

    /**
     * Paints the managed objects into the given native image
     * @param image the target image
     * @param x     the x-coordinate
     * @param y     the y-coordinate
     */
    private native void paintNative(com.siemens.mp.ui.Image image, int x, int y) throws IllegalArgumentException;

    // Packs one byte per pixel into one bit per pixel, eight pixels per byte
    public static byte[] createTextureBits(int width, int height, byte[] texture){
        int pattern;
        // Widths not a multiple of 8 lose their last bits in the row size, while the loop still
        // reads full groups of 8, so such widths can index past texture or arr.
        int widthBytes = width >> 3;
        byte arr[]=new byte[widthBytes*height];

        for(int y=0; y<height; y++){
            for(int x=0; x<width; x+=8){
                pattern=0;
                for(int i=0; i<8; i++) {
                    // The first pixel of each group ends up in the most significant bit.
                    pattern = pattern << 1;
                    // Each input byte must be 0 or 1; any other value spills into neighbouring
                    // bits.
                    pattern |= (int)texture[x+i+y*width];
                }
                // Row y starts at y*widthBytes; for width 16, pixel group x=8 of row 2 goes to
                // byte 1+2*2 = 5.
                arr[(x>>3)+y*widthBytes]=(byte)pattern;
            }
        }
        return arr;
    }
}
