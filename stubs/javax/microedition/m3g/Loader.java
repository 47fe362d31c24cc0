/*
 * Stand-in for the phone's JSR 184 (M3G) Loader. It reads the M3G file format (the file
 * identifier, then uncompressed sections of objects, each a type byte, a little-endian length and
 * its data) and builds its World (type 22) and Group (type 9) objects with their user IDs and
 * children, all of which it returns; every other object is skipped by its length.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Vector;

public class Loader {
    private static final byte[] IDENTIFIER = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

    private final byte[] data;
    private int pos;

    private Loader(byte[] data, int offset) {
        this.data = data;
        this.pos = offset;
    }

    public static Object3D[] load(byte[] data, int offset) throws IOException {
        return new Loader(data, offset).readFile();
    }

    private Object3D[] readFile() throws IOException {
        int start = pos;
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (data[pos++] != IDENTIFIER[i]) {
                throw new IOException("not an M3G file");
            }
        }
        // object index 0 is null; the header object is index 1 and gives the file's size
        Vector objects = new Vector();
        objects.addElement(null);
        Vector loaded = new Vector();
        int fileEnd = data.length;
        while (pos < fileEnd) {
            if (data[pos++] != 0) {
                throw new IOException("compressed section");
            }
            int sectionEnd = pos - 1 + readInt();
            pos += 4;
            while (pos < sectionEnd - 4) {
                int type = data[pos++] & 0xff;
                int end = readInt();
                end += pos;
                Object3D object = null;
                if (type == 0) {
                    pos += 3;
                    fileEnd = start + readInt();
                } else if (type == 9 || type == 22) {
                    Group group = type == 22 ? new World() : new Group();
                    readGroup(group, objects);
                    object = group;
                    loaded.addElement(object);
                }
                objects.addElement(object);
                pos = end;
            }
            pos = sectionEnd;
        }
        Object3D[] result = new Object3D[loaded.size()];
        loaded.copyInto(result);
        return result;
    }

    private void readGroup(Group group, Vector objects) {
        // Object3D
        group.userID = readInt();
        int tracks = readInt();
        pos += 4 * tracks;
        for (int n = readInt(); n > 0; n--) {
            pos += 4;
            int length = readInt();
            pos += length;
        }
        // Transformable
        if (data[pos++] != 0) {
            pos += 4 * 3 + 4 * 3 + 4 + 4 * 3;
        }
        if (data[pos++] != 0) {
            pos += 4 * 16;
        }
        // Node
        group.renderingEnable = data[pos++] != 0;
        pos += 1 + 1 + 4;
        if (data[pos++] != 0) {
            pos += 1 + 1 + 4 + 4;
        }
        // Group
        for (int n = readInt(); n > 0; n--) {
            group.addChild((Node) objects.elementAt(readInt()));
        }
    }

    private int readInt() {
        int value = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 24;
        pos += 4;
        return value;
    }
}
