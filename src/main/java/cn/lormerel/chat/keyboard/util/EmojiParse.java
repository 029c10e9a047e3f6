/*
 * Reads an emoji text asset into a map from bracketed codes to resource names and a list of
 * EmojiBean entries for codes whose image resource exists. Both collections live in the single
 * shared instance and grow with each getTxtFileFromAssets call.
 */
package cn.lormerel.chat.keyboard.util;

import android.content.Context;

import cn.lormerel.chat.keyboard.model.EmojiBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmojiParse {
    /**
     * key is [emoji]
     * value is the resource file name
     */
    private HashMap<String, String> emojiMap = new HashMap<>();
    private ArrayList<EmojiBean> mEmojiBeanList = new ArrayList<>();

    private static EmojiParse instance;

    public static EmojiParse getInstance() {
        if (instance == null) {
            instance = new EmojiParse();
        }
        return instance;
    }

    public void getTxtFileFromAssets(Context context, String assetsTxtFileName) {
        List<String> txtDataList = FileUtils.loadAssetsTextEmojiFile(context, assetsTxtFileName);
        parseData(txtDataList, context);
    }

    private void parseData(List<String> txtData,Context context){
        if (txtData != null) {
            // One try wraps the whole loop, so a line that throws, such as one with no ':' or no
            // '[', ends parsing; entries from earlier lines are kept.
            try {
                for (String data : txtData) {
                    // For the line "[smile]:smile.png" the code is "[smile]" (text from the first
                    // '[') and the resource name is "smile" (text before the last '.').
                    String[] text = data.split(":");
                    String emojiName = text[0].substring(text[0].indexOf("["));
                    String fileName = text[1].substring(0,text[1].lastIndexOf("."));
                    String resourceName = fileName;
                    // The map entry is added even when no image is found below; a repeated code
                    // overwrites its map value but is appended to the list again.
                    emojiMap.put(emojiName, resourceName);
                    int resID = context.getResources().getIdentifier(resourceName, "mipmap", context.getPackageName());
                    // getIdentifier returns 0 when no match exists, so mipmap is tried first and
                    // drawable second.
                    if (resID <= 0) {
                        resID = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
                    }
                    if (resID != 0) {
                        EmojiBean emojiBean = new EmojiBean(resID, emojiName, fileName);
                        mEmojiBeanList.add(emojiBean);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<EmojiBean> getEmojiBeanList() {
        return mEmojiBeanList;
    }

    public HashMap<String, String> getEmojiMap() {
        return emojiMap;
    }
}
