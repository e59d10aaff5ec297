/*
 * Caches the subtitle of each text. register looks the text up under the map's lock and builds the
 * subtitle with toSubtitle on a miss, so equal texts share one string. The cache does not track
 * pinyinSearch, so subtitles follow a change of that flag only after flush. toSubtitle also runs
 * on its own with a sources array, to map subtitle characters back to text indexes.
 */
package com.lorvavik.search;

import java.util.HashMap;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * Gives each registered Suggestion its subtitle: the words of its text joined by '~', each word
 * starting upper case and going on lower case. Letters and digits are kept, other characters break
 * words, and with SearchEngine.pinyinSearch each Chinese character becomes a word of its own, its
 * pinyin. Subtitles are reused for the same text until flush.
 */
public final class ResultRegistry {

  private static ResultRegistry instance = null;

  /**
   * Lower case, no tone marks and 'v' for ü; the first letter of each reading is raised to upper
   * case below.
   */
  private static final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

  static {
    format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
    format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    format.setVCharType(HanyuPinyinVCharType.WITH_V);
  }

  private final HashMap subtitles = new HashMap(); // text -> subtitle

  public static ResultRegistry getInstance() {
    if (instance == null) {
      instance = new ResultRegistry();
    }
    return instance;
  }

  public final void register(String text, Suggestion s) {
    if (text == null) {
      // A null text is cached under "" and gets an empty subtitle.
      text = "";
    }
    synchronized (subtitles) {
      String subtitle = (String) subtitles.get(text);
      if (subtitle == null) {
        subtitle = toSubtitle(text, null);
        subtitles.put(text, subtitle);
      }
      s.subtitle = subtitle;
    }
  }

  public static void flush() {
    if (instance != null) {
      synchronized (instance.subtitles) {
        instance.subtitles.clear();
      }
    }
  }

  /**
   * Builds the subtitle of text. When sources is given, sources[i] receives the index in text of
   * the character that subtitle character i comes from.
   */
  static String toSubtitle(String text, int[] sources) {
    StringBuilder buf = new StringBuilder(text.length() * 2);
    boolean wordStart = true;
    for (int i = 0, len = text.length(); i < len; i++) {
      char ch = text.charAt(i);
      String[] pinyin = null;
      if (SearchEngine.pinyinSearch && Character.UnicodeScript.of(ch) == Character.UnicodeScript.HAN) {
        try {
          pinyin = PinyinHelper.toHanyuPinyinStringArray(ch, format);
        } catch (Exception e) {
        }
      }
      // When the lookup fails or returns nothing, a Han character falls to the letter branch and
      // is kept as it is. Only the first reading of a character with several is used.
      if (pinyin != null && pinyin.length > 0) {
        String word = pinyin[0];
        for (int k = 0; k < word.length(); k++) {
          // '~' comes before each pinyin word except at the very start, and every letter of the
          // word records the same text index i.
          if (k == 0 && buf.length() > 0) {
            buf.append('~');
          }
          record(sources, buf.length(), i);
          buf.append(k == 0 ? Character.toUpperCase(word.charAt(k)) : word.charAt(k));
        }
        // A Latin letter right after a Chinese character therefore starts a new word.
        wordStart = true;
      } else if (Character.isLetterOrDigit(ch)) {
        if (wordStart && buf.length() > 0) {
          buf.append('~');
        }
        record(sources, buf.length(), i);
        buf.append(wordStart ? Character.toUpperCase(ch) : Character.toLowerCase(ch));
        wordStart = false;
      } else {
        // A separator adds nothing itself: "a-b2" becomes "A~B2", and leading or doubled
        // separators leave no stray '~'.
        wordStart = true;
      }
    }
    return buf.toString();
  }

  private static void record(int[] sources, int index, int source) {
    // Indexes past the end of the array are dropped.
    if (sources != null && index < sources.length) {
      sources[index] = source;
    }
  }
}
