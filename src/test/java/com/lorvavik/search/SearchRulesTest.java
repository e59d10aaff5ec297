/*
 * Checks SearchEngine's matching and ranking rules with hand-built candidates, the saving and
 * reloading of frequency ranks, and DialPrefixHelper's IP prefix rule. add() registers each
 * candidate with ResultRegistry and appends it to allItems. search() replays digits one key at a
 * time, waiting for each search thread before reading the shared matches list. Engine flags such
 * as hotSort and pinyinSearch are static and changed mid-test, so the order of steps within a test
 * matters.
 */
package com.lorvavik.search;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bohao.zhineng.TestSupport;
import com.lorvavik.util.DialPrefixHelper;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {
    /**
     * Indexed by digit; each string is the key plus its letters, which is how query words are fed
     * to the engine.
     */
    private static final String[] KEYS = { "0", "1", "2abc", "3def", "4ghi", "5jkl", "6mno", "7pqrs", "8tuv", "9wxyz" };
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Handed to the engine with setMatches; every search writes its results here.
     */
    private final ArrayList<Candidate> matches = new ArrayList<>();
    private SearchEngine engine;

    private void add(String name, int frequency, String number) {
        Candidate c = new Candidate();
        c.text = name;
        c.frequency = frequency;
        ListEntry e = new ListEntry();
        e.title = number;
        // One list entry whose title is the phone number, which number matches search.
        c.items = new ArrayList(List.of(e));
        Suggestion s = new Suggestion();
        s.type = 1;
        // Registered under the name; flush() clears these when the items are rebuilt.
        ResultRegistry.getInstance().register(name, s);
        c.addEntry(s);
        engine.allItems.add(c);
    }

    /** Searches the digits key by key, as the keypad does; each result as name:priority. */
    private String search(String digits) throws InterruptedException {
        engine.reset();
        ArrayList<String> words = new ArrayList<>();
        // For "25" the engine first sees ["2abc"] with query "2", then ["2abc", "5jkl"] with "25".
        for (char d : digits.toCharArray()) {
            words.add(KEYS[d - '0']);
            engine.setQueryWords(new ArrayList(words));
            engine.setQuery(digits.substring(0, words.size()));
            // join waits for the search thread, so each key starts only after the previous result
            // is in.
            engine.startSearch(new Handler(Looper.getMainLooper())).join();
        }
        String s = "";
        for (Candidate c : matches) {
            s += c.text + ":" + c.priority + ",";
        }
        return s;
    }

    @Test
    public void wordsNumbersAndPinyinMatchAndRank() throws Exception {
        TestSupport.reset(false);
        engine = SearchEngine.getInstance();
        engine.setMatches(matches);
        add("Alice Smith", 1, "13861230000");
        // Frequencies 1, 0, 2, 0 and 5 matter only for hot sort below.
        add("Mary Ann Lee", 0, "13956781234");
        add("Bob Lee", 2, "01062345678");
        add("李四", 0, "13900000000");
        add("张三", 5, "13812345678");
        assertEquals("Alice Smith:6,", search("27")); // initials of every word
        assertEquals("Mary Ann Lee:5,Bob Lee:1,", search("62")); // leading initials; "62" in Bob's number
        assertEquals("Bob Lee:6,Alice Smith:4,Mary Ann Lee:2,", search("25")); // word prefix "Al"
        assertEquals("Mary Ann Lee:3,", search("65")); // "Ann" skipped
        assertEquals("李四:7,", search("5474")); // the whole name, in pinyin
        assertEquals("张三:6,", search("97"));
        engine.reset(); // both words at once
        // Sends both keys in one search, showing the rank does not rest on the key-by-key path:
        // the same single match with priority 6.
        engine.setQueryWords(new ArrayList(List.of(KEYS[9], KEYS[7])));
        engine.setQuery("97");
        engine.startSearch(new Handler(Looper.getMainLooper())).join();
        assertEquals(1, matches.size());
        assertEquals(6, matches.get(0).priority);
        assertEquals("张三:1,Bob Lee:1,", search("345")); // number matches, hot sort by frequency
        SearchEngine.hotSort = false;
        // With hot sort off, the tie keeps the order in which the two were added.
        assertEquals("Bob Lee:1,张三:1,", search("345"));

        SearchEngine.pinyinSearch = false;
        // The registry is flushed and the items cleared so 张三 is re-added under the new setting.
        // Without pinyin, its name no longer matches 97.
        ResultRegistry.flush();
        engine.allItems.clear();
        add("张三", 5, "13812345678");
        assertEquals("", search("97"));
    }

    @Test
    public void ranksAboveLimitSavedAndReadBackAfterLoad() throws Exception {
        TestSupport.reset(true);
        engine = SearchEngine.getInstance();
        boolean[] loaded = { false };
        // The handler's callback sets loaded once the engine's load is done.
        engine.startTask(context, new Handler(Looper.getMainLooper(), m -> loaded[0] = true), 0);
        TestSupport.waitFor(() -> loaded[0]);
        HashMap apps = engine.appResults;
        Candidate notes = (Candidate) apps.get("com.example.notes");
        notes.frequency = 6;
        ((Candidate) apps.get("com.example.calculator")).frequency = 5;
        // With a limit of 5, only a frequency above 5 is saved, so 6 is written and 5 dropped.
        RankStore.saveRanks(context, apps, "app_hot.txt", 5);
        assertEquals("{\"com.example.notes\":6}",
                new String(Files.readAllBytes(context.getFileStreamPath("app_hot.txt").toPath())));

        notes.frequency = 0;
        // Clearing the frequency and then refreshing proves the 6 comes back from the file.
        engine.refreshRanks(context, true);
        TestSupport.waitFor(() -> ContactSource.callLogLoaded && !ContactSource.hotLoading);
        assertEquals(6, notes.frequency);
        // 张三's two numbers have 3 + 1 calls in the log
        assertEquals(4, ((Candidate) engine.getContacts().getContactsById().get(1L)).frequency);
    }

    @Test
    public void ipPrefixOnlyForAnotherKnownCity() throws Exception {
        TestSupport.reset(false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The helper reads its settings from the default preferences written below.
        UnaryOperator<String> ip = n -> DialPrefixHelper.applyIpDialPrefix(context, n);
        prefs.edit().putString("myCity", "上海").putString("ip_dial_edittext", "17951").commit();
        assertEquals("13912340000", ip.apply("13912340000")); // use_ip_dial off
        prefs.edit().putBoolean("use_ip_dial", true).commit();
        // The number is placed in 广州, not 上海, so 17951 is prepended.
        assertEquals("1795113912340000", ip.apply("13912340000")); // 广州
        // +86 is dropped before the prefix is added.
        assertEquals("1795113912340000", ip.apply("+8613912340000"));
        assertEquals("+8613861234567", ip.apply("+8613861234567")); // 上海 itself
        assertEquals("12345678", ip.apply("12345678")); // no known city
        prefs.edit().remove("myCity").commit();
        // Without myCity, no prefix is applied.
        assertEquals("13912340000", ip.apply("13912340000"));
    }
}
