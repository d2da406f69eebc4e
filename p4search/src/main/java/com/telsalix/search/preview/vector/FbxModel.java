/*
 * Reads a binary FBX file into a tree of nodes and collects the RelativeFilename of every Texture
 * under Objects, then resolves each name to a file spec with findAssetChild. The whole file is
 * read into one ByteBuffer whose position equals the file offset, so node end offsets can be
 * compared directly against it. parse reads the header, which sets the version field, before any
 * node, because readNode needs that version to choose 4- or 8-byte record fields. init stores the
 * resolved list in the inherited textures field.
 */
package com.telsalix.search.preview.vector;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.perforce.connection.CloseableConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FbxModel extends DefaultVectorModel implements VectorModel {
    private final static Logger LOGGER = LoggerFactory.getLogger(FbxModel.class);

    /**
     * Set as a side effect of parse; it stays 0 until getTextures has run.
     */
    private int version;

    @Override
    public void init(CloseableConnection p4, IFileSpec base, File tmpdir, File file) throws IOException, HSModelException {
        super.init(p4, base, tmpdir, file);
        // Runs after the parent's init and resolves the textures once, keeping them in the
        // inherited field.
        textures = getTextures(file);
    }

    @Override
    public List<IFileSpec> getTextures(File file) throws IOException, HSModelException {
        byte[] bytes = FileUtils.readFileToByteArray(file);

        List<String> textures = parse(bytes);

        // A set, so a texture referenced by several Texture nodes appears once; names that
        // findAssetChild cannot match are dropped.
        Set<IFileSpec> set = new HashSet<>();
        for (String t : textures) {
            IFileSpec fileSpec = findAssetChild(t);
            if (fileSpec == null) {
                continue;
            }
            LOGGER.info("found FBX Image resource: " + fileSpec);
            set.add(fileSpec);
        }

        // Stream.toList returns an unmodifiable list, and its order is the HashSet's, not the
        // file's.
        return set.stream().toList();
    }

    @Override
    public boolean isRenderCapable() {
        return true;
    }

    @Override
    public boolean isTextureCapable() {
        return true;
    }

    public int getVersion() {
        return version;
    }

    private List<String> parse(byte[] bytes) throws HSModelException, IOException {
        // Unnamed root that collects the top-level records, so the Objects lookup below can use
        // getNodes like any other level.
        Node parent = new Node("");
        List<String> paths = new ArrayList<>();

        ByteBuffer bb = ByteBuffer.wrap(bytes);
        version = readHeader(bb);
        LOGGER.info("FBX version: " + version);

        while (bb.hasRemaining()) {
            Node node = readNode(bb);
            parent.addChild(node);

            // an empty node ends the top-level list
            if (StringUtils.isEmpty(node.name)) {
                break;
            }
        }

        LOGGER.debug(parent.toText(""));

        // Only direct Objects > Texture > RelativeFilename chains are searched; a file with none
        // yields an empty list.
        for (Node o : parent.getNodes("Objects")) {
            for (Node t : o.getNodes("Texture")) {
                for (Node f : t.getNodes("RelativeFilename")) {
                    // The first property is cast to String, so a RelativeFilename whose first
                    // property has another type throws ClassCastException.
                    String texture = (String) f.properties.get(0);
                    paths.add(texture);
                    LOGGER.info(f.toText(""));
                }
            }
        }
        return paths;
    }

    /**
     * Consumes 27 bytes: 18 magic bytes, three ignored bytes, the two-byte id that must read
     * 0x001A little-endian, and the four-byte version. A mismatch in the magic or the id throws
     * HSModelException before any node is read.
     */
    private int readHeader(ByteBuffer bb) throws HSModelException {
        readMagic(bb);
        BtoByte(bb);
        BtoByte(bb);
        BtoByte(bb);
        short id = YtoShort(bb);
        if (id != 0x001A) {
            throw new HSModelException("ID bytes mismatch");
        }
        int verInt = ItoInt(bb);
        LOGGER.debug("... FBX version: " + verInt);
        return verInt;
    }

    private void readMagic(ByteBuffer bb) throws HSModelException {
        byte[] magic = new byte[18];
        bb.get(magic);
        String magicStr = new String(magic, StandardCharsets.UTF_8);
        LOGGER.debug("... FBX magic: " + magicStr);
        if (!"Kaydara FBX Binary".equals(magicStr)) {
            throw new HSModelException("Magic bytes mismatch");
        }
    }

    private Node readNode(ByteBuffer bb) throws IOException, HSModelException {
        // From version 7500 on, the three record fields are 8 bytes each, and before that 4. A
        // 7400 record header is therefore 13 bytes including the name length byte, and a 7500 one
        // is 25.
        long endOffset = version >= 7500 ? LtoLong(bb) : ItoInt(bb);
        long numProperties = version >= 7500 ? LtoLong(bb) : ItoInt(bb);
        long propertyListLen = version >= 7500 ? LtoLong(bb) : ItoInt(bb);

        String nodeName = NameToString(bb);
        Node node = new Node(nodeName);

        // An empty name marks a null record; it is returned with no properties or children. The
        // top-level loop in parse stops on it, while nested lists end when the position reaches
        // the parent's end offset.
        if (StringUtils.isEmpty(nodeName)) {
            LOGGER.debug("EMPTY NODE");
            return node;
        }
        LOGGER.debug(bb.position() + ":  [" + nodeName + "] end: " + endOffset);
        LOGGER.debug("... Properties: " + numProperties + " (len: " + propertyListLen + ")");

        // reads the properties
        for (int p = 0; p < numProperties; p++) {
            // Each property reader consumes its whole value, leaving the position at the first
            // child record, or at endOffset for a node without children.
            Object property = readProperty(bb);
            node.addProperty(property);
        }

        LOGGER.debug(bb.position() + ":  NODE END: " + (endOffset - bb.position()));
        // endOffset is absolute, so children are read until the position reaches it; a child that
        // runs past it also ends the loop.
        while (endOffset - bb.position() > 0) {
            Node nested = readNode(bb);
            node.addChild(nested);
        }

        return node;
    }

    private Object readProperty(ByteBuffer bb) throws HSModelException, IOException {
        byte[] code = new byte[1];
        bb.get(code);
        // The single type byte is matched as a character; an unknown one throws HSModelException
        // and aborts the parse.
        TypeCode typeCode = TypeCode.parse(code[0]);
        return typeCode.read(bb);
    }

    private static byte BtoByte(ByteBuffer bb) {
        byte[] bytes = new byte[1];
        bb.get(bytes);
        return bytes[0];
    }

    /**
     * Copies the bytes out and decodes them little-endian in a fresh buffer, so the byte order set
     * on the source buffer does not matter; the int, float, double and long readers work the same
     * way.
     */
    private static short YtoShort(ByteBuffer bb) {
        byte[] bytes = new byte[2];
        bb.get(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    private static boolean CtoBool(ByteBuffer bb) {
        byte[] bytes = new byte[1];
        bb.get(bytes);
        return bytes[0] != 0;
    }

    private static int ItoInt(ByteBuffer bb) {
        byte[] bytes = new byte[4];
        bb.get(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static float FtoFloat(ByteBuffer bb) {
        byte[] bytes = new byte[4];
        bb.get(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    private static double DtoDouble(ByteBuffer bb) {
        byte[] bytes = new byte[8];
        bb.get(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    private static long LtoLong(ByteBuffer bb) {
        byte[] bytes = new byte[8];
        bb.get(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    private static String NameToString(ByteBuffer bb) {
        // The length is a signed byte, so only 0 to 127 work; a larger prefix reads as negative
        // and the array allocation throws.
        byte length = BtoByte(bb);
        byte[] bytes = new byte[length];
        bb.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String StoString(ByteBuffer bb) {
        int length = ItoInt(bb);
        byte[] bytes = new byte[length];
        bb.get(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        // Null and 0x01 bytes become colons: the bytes Name, 0x00, 0x01, Model read back as
        // Name::Model.
        value = value.replace("\0", ":");
        value = value.replace("\1", ":");
        LOGGER.debug("... ... [String:" + length + "] " + value);
        return value;
    }

    private static byte[] RtoBytes(ByteBuffer bb) {
        int length = ItoInt(bb);
        byte[] bytes = new byte[length];
        bb.get(bytes);
        LOGGER.debug("... ... [Raw:" + length + "]");
        return bytes;
    }

    /**
     * Array layout after the type byte is element count, encoding, compressed length, then the
     * data; three uncompressed floats take 4+4+4+12 = 24 bytes.
     */
    private static float[] fArray(ByteBuffer bb) throws IOException {
        int length = ItoInt(bb);
        ByteBuffer buffer = getData(bb);
        float[] array = new float[length];
        for (int i = 0; i < length; i++) {
            array[i] = FtoFloat(buffer);
        }
        LOGGER.debug("... ... [Array:float:" + length + "]");
        return array;
    }

    private static double[] dArray(ByteBuffer bb) throws IOException {
        int length = ItoInt(bb);
        ByteBuffer buffer = getData(bb);
        double[] array = new double[length];
        for (int i = 0; i < length; i++) {
            array[i] = DtoDouble(buffer);
        }
        LOGGER.debug("... ... [Array:double:" + length + "]");
        return array;
    }

    private static long[] lArray(ByteBuffer bb) throws IOException {
        int length = ItoInt(bb);
        ByteBuffer buffer = getData(bb);
        long[] array = new long[length];
        for (int i = 0; i < length; i++) {
            array[i] = LtoLong(buffer);
        }
        LOGGER.debug("... ... [Array:long:" + length + "]");
        return array;
    }

    private static int[] iArray(ByteBuffer bb) throws IOException {
        int length = ItoInt(bb);
        ByteBuffer buffer = getData(bb);
        int[] array = new int[length];
        for (int i = 0; i < length; i++) {
            array[i] = ItoInt(buffer);
        }
        LOGGER.debug("... ... [Array:int:" + length + "]");
        return array;
    }

    private static boolean[] bArray(ByteBuffer bb) throws IOException {
        int length = ItoInt(bb);
        ByteBuffer buffer = getData(bb);
        boolean[] array = new boolean[length];
        for (int i = 0; i < length; i++) {
            array[i] = CtoBool(buffer);
        }
        LOGGER.debug("... ... [Array:boolean:" + length + "]");
        return array;
    }

    /**
     * Both header ints are consumed in every case. With encoding 0 the elements are read straight
     * from the main buffer, advancing it. Otherwise compress bytes are taken from it and inflated
     * into a separate buffer, so the main position moves by exactly compress.
     */
    private static ByteBuffer getData(ByteBuffer bb) throws IOException {
        int encoding = ItoInt(bb);
        int compress = ItoInt(bb);
        if (encoding == 0) {
            return bb;
        }
        byte[] bytes = unzip(bb, compress);
        return ByteBuffer.wrap(bytes);
    }

    /**
     * InflaterInputStream with its default Inflater expects zlib-wrapped deflate data; a corrupt
     * stream surfaces as an IOException.
     */
    private static byte[] unzip(ByteBuffer bb, int len) throws IOException {
        byte[] bytes = new byte[len];
        bb.get(bytes);
        try (InflaterInputStream inputStream = new InflaterInputStream(new ByteArrayInputStream(bytes));
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            inputStream.transferTo(outputStream);
            return outputStream.toByteArray();
        }
    }

    private enum TypeCode {
        Y('Y'), // 2 bytes signed Integer
        C('C'), // 1 byte boolean (non-zero: true, 0: false)
        I('I'), // 4 bytes signed Integer
        F('F'), // 4 bytes single-precision IEEE 754 floating-point number
        D('D'), // 8 bytes double-precision IEEE 754 floating-point number
        L('L'), // 8 bytes signed Integer
        f('f'), // Array of 4 bytes single-precision IEEE 754 floating-point number
        d('d'), // Array of 8 bytes double-precision IEEE 754 floating-point number
        l('l'), // Array of 8 bytes signed Integer
        i('i'), // Array of 4 bytes signed Integer
        b('b'), // Array of 1 byte booleans
        S('S'), // String
        R('R');  // Raw

        private final char id;

        TypeCode(char id) {
            this.id = id;
        }

        /**
         * Scans the constants and compares their characters; the byte is widened to char, so a
         * negative byte never matches a code.
         */
        static TypeCode parse(byte b) throws HSModelException {
            char c = (char) b;
            for (TypeCode t : TypeCode.values()) {
                if (t.id == c) {
                    return t;
                }
            }
            throw new HSModelException("Unknown type code: " + c);
        }

        /**
         * The cast is unchecked: the caller receives whatever type the switch produced, which is a
         * boxed primitive, a primitive array, a String or a byte[].
         */
        @SuppressWarnings("unchecked")
        public <T> T read(ByteBuffer bb) throws IOException {
            Object o = switch (this) {
                case Y -> YtoShort(bb);
                case C -> CtoBool(bb);
                case I -> ItoInt(bb);
                case F -> FtoFloat(bb);
                case D -> DtoDouble(bb);
                case L -> LtoLong(bb);
                case f -> fArray(bb);
                case d -> dArray(bb);
                case l -> lArray(bb);
                case i -> iArray(bb);
                case b -> bArray(bb);
                case S -> StoString(bb);
                case R -> RtoBytes(bb);
            };
            return (T) o;
        }
    }

    /**
     * One FBX record: its name, its properties in file order and its nested records. Both lists
     * stay null until the first add, and the methods here treat null as empty.
     */
    static class Node {
        private final String name;
        private List<Object> properties;
        private List<Node> nodes;

        public Node(String name) {
            this.name = name;
        }

        void addProperty(Object property) {
            if (properties == null) {
                properties = new ArrayList<>();
            }
            properties.add(property);
        }

        void addChild(Node child) {
            if (nodes == null) {
                nodes = new ArrayList<>();
            }
            nodes.add(child);
        }

        /**
         * Searches direct children only, by exact name, and returns a new list, which is empty
         * when there are none.
         */
        List<Node> getNodes(String name) {
            List<Node> list = new ArrayList<>();
            if (nodes == null) {
                return list;
            }
            for (Node n : nodes) {
                if (n.name.equals(name)) {
                    list.add(n);
                }
            }
            return list;
        }

        /**
         * Skips a nameless leaf, so null records print nothing. Children get one more tab: a root
         * called with "" prints its children at one tab and closes its brace with no indent.
         */
        String toText(String start) {
            if (StringUtils.isEmpty(name) && nodes == null) {
                return "";
            }
            String indent = start;
            StringBuffer sb = new StringBuffer();
            sb.append(indent);
            sb.append(name);
            sb.append(": ");
            if (properties != null) {
                sb.append(propText());
            }
            if (nodes == null) {
                sb.append("\n");
            } else {
                sb.append(" {\n");
                indent += "\t";
                for (Node n : nodes) {
                    sb.append(n.toText(indent));
                }
                indent = indent.substring(0, indent.length() - 1);
                sb.append(indent);
                sb.append("}\n");
            }
            return sb.toString();
        }

        /**
         * Strings are quoted; everything else uses String.valueOf, so arrays print as their type
         * and hash rather than their contents.
         */
        String propText() {
            return properties.stream().map(property -> {
                if (property instanceof String str) {
                    return "\"" + str + "\"";
                }
                return String.valueOf(property);
            }).collect(Collectors.joining(", "));
        }
    }
}
