/*
 * Serializable holder for a face message: an index plus an optional byte array; toString prints
 * the index and every byte.
 */
package cn.lormerel.ares.chat.model;

import java.util.Arrays;

public class ChatFaceMsg implements java.io.Serializable {
    private int index;//表情索引
    /**
     * Stored and returned by reference; the getter and setter do not copy the array.
     */
    private byte[] faceByteArray;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public byte[] getFaceByteArray() {
        return faceByteArray;
    }

    public void setFaceByteArray(byte[] faceByteArray) {
        this.faceByteArray = faceByteArray;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for a missing array instead of throwing.
        return "ChatFaceMsg{" +
                "index=" + index +
                ", faceByteArray=" + Arrays.toString(faceByteArray) +
                '}';
    }
}
