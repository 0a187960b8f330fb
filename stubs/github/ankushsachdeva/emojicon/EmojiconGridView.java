package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * Replacement for the emoji library's grid (not served here): a grid of emoji that hands the one
 * clicked to the listener.
 */
public class EmojiconGridView extends GridView {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	public EmojiconGridView(Context context, final Emojicon[] emojicons, final EmojiconsPopup popup) {
		super(context);
		setNumColumns(8);
		setAdapter(new ArrayAdapter<Emojicon>(context, android.R.layout.simple_list_item_1, emojicons));
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (popup.emojiconClickedListener != null)
					popup.emojiconClickedListener.onEmojiconClicked(emojicons[position]);
			}
		});
	}
}
