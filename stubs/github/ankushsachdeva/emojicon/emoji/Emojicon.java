package github.ankushsachdeva.emojicon.emoji;

/**
 * Replacement for the emoji library's Emojicon (not served here): one emoji as text. DATA holds
 * the emoji that the popup offers, the faces from U+1F600 to U+1F64F.
 */
public class Emojicon {

	public static final Emojicon[] DATA = new Emojicon[0x50];

	static {
		for (int i = 0; i < DATA.length; i++)
			DATA[i] = new Emojicon(new String(Character.toChars(0x1F600 + i)));
	}

	private final String emoji;

	public Emojicon(String emoji) {
		this.emoji = emoji;
	}

	public String getEmoji() {
		return emoji;
	}

	@Override
	public String toString() {
		return emoji;
	}
}
