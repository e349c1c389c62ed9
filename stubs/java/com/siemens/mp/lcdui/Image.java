// Stand-in for the Siemens phone API class com.siemens.mp.lcdui.Image: writes an Image to a file and
// reads a picture file scaled to a size. A path is a phone path such as "0:/Pictures/x.jpg", reached
// through the JSR-75 connection "file:///0:/Pictures/x.jpg"; files are encoded with javax.imageio.
package com.siemens.mp.lcdui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class Image {
    /** format: 2 = JPEG; any other value writes PNG. */
    public static void writeImageToFile(javax.microedition.lcdui.Image image, String path, int format)
            throws IOException {
        int w = image.getWidth(), h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(0, 0, w, h, argb, 0, w);
        FileConnection fc = open(path);
        try {
            if (fc.exists()) {
                fc.truncate(0);
            } else {
                fc.create();
            }
            OutputStream out = fc.openOutputStream();
            try {
                if (!ImageIO.write(picture, format == 2 ? "jpg" : "png", out)) {
                    throw new IOException("no image writer for format " + format);
                }
            } finally {
                out.close();
            }
        } finally {
            fc.close();
        }
    }

    public static javax.microedition.lcdui.Image createImageFromFile(String path, int width, int height)
            throws IOException {
        javax.microedition.lcdui.Image picture;
        FileConnection fc = open(path);
        try {
            InputStream in = fc.openInputStream();
            try {
                picture = javax.microedition.lcdui.Image.createImage(in);
            } finally {
                in.close();
            }
        } finally {
            fc.close();
        }
        int w = picture.getWidth(), h = picture.getHeight();
        int[] argb = new int[w * h];
        picture.getRGB(argb, 0, w, 0, 0, w, h);
        int[] scaled = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                scaled[y * width + x] = argb[(y * h / height) * w + x * w / width];
            }
        }
        return javax.microedition.lcdui.Image.createRGBImage(scaled, width, height, true);
    }

    private static FileConnection open(String path) throws IOException {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return (FileConnection) Connector.open("file:///" + path);
    }
}
