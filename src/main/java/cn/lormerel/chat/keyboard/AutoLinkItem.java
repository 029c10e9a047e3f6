package cn.lormerel.chat.keyboard;

/**
 * A matched link: its start and end offsets in the text.
 */
public class AutoLinkItem {

    private int startPoint;
    private int endPoint;

    public AutoLinkItem(int startPoint, int endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    public int getStartPoint() {
        return startPoint;
    }

    public int getEndPoint() {
        return endPoint;
    }
}
