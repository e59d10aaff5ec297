/*
 * Holds one search result and the partial matches built as characters are typed. startMatch opens
 * matches at word starts of an entry's subtitle, extendMatch continues inside the current word,
 * and extendMatchSkipping jumps to a later word; each adds a new SearchMatch and leaves the
 * earlier one untouched. Once entry and matchState point at the best match, getMatchedText maps it
 * back to indexes of the entry's text, and compareTo orders candidates for display.
 */
package com.lorvavik.search;

import java.util.ArrayList;

/**
 * One searchable item: a contact (kind 0), an application (1), a song (2) or a bookmark (3).
 * Matching walks the subtitles of its entries, where each word starts upper case and goes on lower
 * case and words are joined by '~'.
 */
public final class Candidate implements Comparable
{
	public long id; // contact id
	public String text; // displayed title
	public long photoId;
	public int frequency;
	public int kind;
	public Object tag; // ResolveInfo of an application
	public String key; // package name, file path or URL
	public String artist; // artist of a song
	public ArrayList items; // ListEntry numbers, primary first; null for non-contacts
	public ArrayList entries = new ArrayList(); // Suggestion
	public ArrayList matches = new ArrayList(); // SearchMatch
	public int position;
	public SearchMatch matchState;
	public Suggestion entry;
	public int priority;

	public final void addEntry(final Suggestion suggestion)
	{
		entries.add(suggestion);
	}

	/**
	 * Opens a level-1 match at each word start of the subtitle equal to the upper-case ch.
	 */
	final void startMatch(final Suggestion source, final char ch)
	{
		final String subtitle = source.subtitle;
		for (int i = 0, len = subtitle.length(); i < len; i++)
		{
			// Subtitle "Zhang~San" with ch 'S' opens one match, at 6.
			if (subtitle.charAt(i) == ch && (i == 0 || subtitle.charAt(i - 1) == '~'))
			{
				final SearchMatch match = new SearchMatch();
				match.source = source;
				addMatch(match, ch, i);
			}
		}
	}

	/**
	 * Adds the next character of the same word when it equals the lower-case ch.
	 */
	final void extendMatch(final SearchMatch prev, final char ch)
	{
		final int next = prev.pos + 1;
		// Words are split by '~', so trying only the very next character keeps the match inside
		// its word unless ch is '~'.
		if (next < prev.source.subtitle.length() && prev.source.subtitle.charAt(next) == ch)
		{
			// A copy, so prev stays open for the other branches tried with the same character.
			addMatch(copy(prev), ch, next);
		}
	}

	/**
	 * Jumps to each later word start equal to the upper-case ch.
	 */
	final void extendMatchSkipping(final SearchMatch prev, final char ch)
	{
		final String subtitle = prev.source.subtitle;
		for (int i = prev.pos + 1, len = subtitle.length(); i < len; i++)
		{
			// i starts above 0, so charAt(i - 1) is always in range.
			if (subtitle.charAt(i) == ch && subtitle.charAt(i - 1) == '~')
			{
				addMatch(copy(prev), ch, i);
			}
		}
	}

	private static SearchMatch copy(final SearchMatch prev)
	{
		final SearchMatch match = new SearchMatch();
		match.level = prev.level;
		match.text = prev.text;
		match.source = prev.source;
		match.offsets.addAll(prev.offsets);
		return match;
	}

	private void addMatch(final SearchMatch match, final char ch, final int pos)
	{
		// Typing 'Z' then 'S' against "Zhang~San" leaves level 2, text "ZS" and offsets [0, 6].
		match.level++;
		match.text = match.text + ch;
		match.pos = pos;
		match.offsets.add(pos);
		matches.add(match);
	}

	public final ListEntry getItem(final int index)
	{
		return (ListEntry) items.get(index);
	}

	public final int itemCount()
	{
		// Non-contacts keep items null and so count 0.
		return items == null ? 0 : items.size();
	}

	/**
	 * The primary number when there is one, since it is kept first; null without numbers.
	 */
	public final ListEntry getBestItem()
	{
		return itemCount() == 0 ? null : getItem(0);
	}

	/**
	 * The number that the number search marked, or null.
	 */
	public final ListEntry getMatchedEntry()
	{
		for (int i = 0, count = itemCount(); i < count; i++)
		{
			if (getItem(i).matchStart != -1)
			{
				return getItem(i);
			}
		}
		return null;
	}

	/**
	 * Returns the matched entry's text and adds to positions the index of each of its characters
	 * that the best match covered.
	 */
	public final String getMatchedText(final ArrayList<Integer> positions)
	{
		if (entry == null || entry.text == null)
		{
			return "";
		}
		if (matchState != null)
		{
			// The subtitle is rebuilt from the text only to fill sources, one entry per subtitle
			// character.
			final int[] sources = new int[entry.subtitle.length()];
			ResultRegistry.toSubtitle(entry.text, sources);
			for (int i = 0, size = matchState.offsets.size(); i < size; i++)
			{
				// Letters of one pinyin word all point at its Chinese character.
				final Integer source = sources[(Integer) matchState.offsets.get(i)];
				// Keeps each text index once; offsets 0 and 1 of one pinyin word both map to the
				// same character.
				if (!positions.contains(source))
				{
					positions.add(source);
				}
			}
		}
		return entry.text;
	}

	/**
	 * The upper-case first letter of the display name, or "#" when it is not A to Z.
	 */
	public final String getFirstLetter()
	{
		for (int i = 0, size = entries.size(); i < size; i++)
		{
			final Suggestion suggestion = (Suggestion) entries.get(i);
			if (suggestion.type == 1)
			{
				if (suggestion.subtitle != null && suggestion.subtitle.length() > 0)
				{
					final char first = Character.toUpperCase(suggestion.subtitle.charAt(0));
					if (first >= 'A' && first <= 'Z')
					{
						return String.valueOf(first);
					}
				}
				// Only the first type-1 entry is looked at; a digit, any other non-letter or an
				// empty subtitle there gives "#".
				break;
			}
		}
		return "#";
	}

	/**
	 * Higher priority first, then, while SearchEngine.hotSort is on, higher frequency.
	 */
	@Override
	public final int compareTo(final Object other)
	{
		final Candidate candidate = (Candidate) other;
		if (priority != candidate.priority)
		{
			// The subtraction puts larger values first.
			return candidate.priority - priority;
		}
		if (SearchEngine.hotSort)
		{
			return candidate.frequency - frequency;
		}
		// 0 leaves candidates in their existing order under a stable sort such as
		// Collections.sort.
		return 0;
	}
}
