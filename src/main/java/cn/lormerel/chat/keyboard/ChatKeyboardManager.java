/*
 * Loads the emoji set into the shared EmojiParse instance whenever its map is empty, from
 * whichever entry point is called first, and then builds keyboard pages and styles text through
 * it. getCommonAdapter cuts the emoji list into pages of EMOJI_PAGE_SIZE, each of which creates a
 * seven-column grid backed by an EmoticonsAdapter only when the pager instantiates it, and wraps
 * all pages in a single page set. initEmoticonsEditText re-runs the emoji filter over an edit
 * field after every change, spannableEmoticonFilter runs it once for a text view, and both size
 * emojis by the view's font height.
 */
package cn.lormerel.chat.keyboard;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import cn.lormerel.chat.keyboard.adapter.EmoticonsAdapter;
import cn.lormerel.chat.keyboard.adapter.PageSetAdapter;
import cn.lormerel.chat.keyboard.filter.FilterDefaultEmojiIcon;
import cn.lormerel.chat.keyboard.interfaces.EmoticonClickListener;
import cn.lormerel.chat.keyboard.model.EmojiBean;
import cn.lormerel.chat.keyboard.model.PageEntity;
import cn.lormerel.chat.keyboard.model.PageSetEntity;
import cn.lormerel.chat.keyboard.util.EmojiParse;
import cn.lormerel.chat.keyboard.util.KeyboardUtils;
import cn.lormerel.chat.keyboard.view.EmoticonsEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Glue between the chat screen and the emoticon keyboard: the emoji set from the assets file
 * "emoji.txt", its pages, and emoji display in edit and text views.
 */
public class ChatKeyboardManager {

    public static final String EMOJI_FILE_NAME = "emoji.txt";
    /**
     * Emojis a page holds; the delete button takes one more cell.
     */
    public static final int EMOJI_PAGE_SIZE = 20;
    /**
     * With 20 emojis plus the delete button, a page fills 21 cells, three full rows of seven.
     */
    public static final int EMOJI_COLUMNS = 7;

    /**
     * Loads the emoji set at the application's start.
     */
    public static void init(Context context) {
        // Loading here means later calls find the map filled and skip reading the asset.
        getEmojiParse(context);
    }

    private static EmojiParse getEmojiParse(Context context) {
        EmojiParse emojiParse = EmojiParse.getInstance();
        if (emojiParse.getEmojiMap().isEmpty()) {
            // The application context is passed so nothing tied to one screen reaches the shared
            // parser.
            emojiParse.getTxtFileFromAssets(context.getApplicationContext(), EMOJI_FILE_NAME);
        }
        return emojiParse;
    }

    public static void initEmoticonsEditText(final EmoticonsEditText etContent) {
        getEmojiParse(etContent.getContext());
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole text is filtered after every edit, with s as the target so the spans
                // land in the field's own Editable.
                FilterDefaultEmojiIcon.spannableFilter(etContent.getContext(), s, s.toString(),
                        KeyboardUtils.getFontHeight(etContent), null);
            }
        });
    }

    public static void delClick(EmoticonsEditText etContent) {
        // Sends the field a delete key press, so deletion follows the field's own key handling
        // rather than editing the text here.
        etContent.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    public static PageSetAdapter getCommonAdapter(final Context context, final EmoticonClickListener emoticonClickListener) {
        List<EmojiBean> emojiBeans = getEmojiParse(context).getEmojiBeanList();
        ArrayList<PageEntity> pages = new ArrayList<>();
        // e.g. 45 emojis give pages of 0–19, 20–39 and 40–44, the last one shorter; each page is a
        // subList view of the loaded list.
        for (int i = 0; i < emojiBeans.size(); i += EMOJI_PAGE_SIZE) {
            final List<EmojiBean> pageBeans = emojiBeans.subList(i, Math.min(i + EMOJI_PAGE_SIZE, emojiBeans.size()));
            PageEntity pageEntity = new PageEntity();
            // The grid and its adapter are built only when the pager asks for this page, using the
            // page's own captured emojis.
            pageEntity.setIPageViewInstantiateItem((container, position, entity) -> {
                GridView gridView = new GridView(context);
                gridView.setNumColumns(EMOJI_COLUMNS);
                EmoticonsAdapter<EmojiBean> adapter = new EmoticonsAdapter<>(context, pageBeans, emoticonClickListener);
                adapter.setOnDisPlayListener((pos, parent, viewHolder, bean, isDelBtn) ->
                        viewHolder.ivEmoticon.setImageResource(isDelBtn ? R.drawable.keyboard_icon_del : bean.getResId()));
                gridView.setAdapter(adapter);
                return gridView;
            });
            pages.add(pageEntity);
        }
        PageSetAdapter pageSetAdapter = new PageSetAdapter();
        // With no emojis the page set adapter stays empty; otherwise the set's icon is the first
        // emoji's image.
        if (!pages.isEmpty()) {
            pageSetAdapter.add(new PageSetEntity<>(emojiBeans.get(0).getResId(), pages));
        }
        return pageSetAdapter;
    }

    public static void spannableEmoticonFilter(TextView textView, String content) {
        getEmojiParse(textView.getContext());
        // Null content is shown as empty text.
        SpannableStringBuilder spannable = new SpannableStringBuilder(content == null ? "" : content);
        textView.setText(FilterDefaultEmojiIcon.spannableFilter(textView.getContext(), spannable, spannable.toString(),
                KeyboardUtils.getFontHeight(textView), null));
    }
}
