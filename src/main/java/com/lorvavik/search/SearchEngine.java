/*
 * Holds the indexed items of the enabled sources and runs incremental searches over them.
 * loadSources fills allItems; runSearch then narrows candidates word by word, so a growing query
 * matches only the new words against earlier survivors. When the word count drops, no matching
 * runs and the ranking step trims the deeper matches, while reset clears everything for a new
 * query. Each run ranks the candidates that matched every word, adds number matches on the raw
 * query, sorts the results into matches and posts message 2 to the handler.
 */
package com.lorvavik.search;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class SearchEngine
{
	public static boolean autoComplete = true;
	public static boolean matchLowercase = true;
	public static boolean hotSort = true;
	public static boolean pinyinSearch = true;
	private static SearchEngine instance = null;
	/**
	 * Indexed by source or entry type: 0 is number search on the raw query, 1 contacts, 11 apps,
	 * 12 music and 13 bookmarks. runSearch also checks it for each Suggestion type.
	 */
	public static boolean[] sourceEnabled =
	{ true, true, false, true, true, false, false, false, false, false, false, true, true, true, };
	/**
	 * When true, runSearch skips both ranking and number search, so matches stays empty.
	 */
	public boolean skipRanking;
	String query;
	public ContactSource contacts = null;
	public HashMap appResults = null;
	public HashMap musicResults = null;
	public HashMap bookmarkResults = null;
	/**
	 * Makes loadSources return at once while a load is under way.
	 */
	private boolean loading = false;
	ArrayList allItems = new ArrayList();
	/**
	 * The word counts of the current query and of the last finished search; the gap between them
	 * is how many words runSearch still has to match.
	 */
	int queryLength = 0;
	int lastQueryLength = 0;
	ArrayList queryWords = null;
	ArrayList matches = null;
	/**
	 * Items that matched the first word. Their position records how many words they have matched
	 * so far.
	 */
	ArrayList candidates = new ArrayList();
	private ArrayList pool = new ArrayList();

	private SearchEngine()
	{
	}

	public static SearchEngine getInstance()
	{
		if (SearchEngine.instance == null)
		{
			SearchEngine.instance = new SearchEngine();
		}
		return SearchEngine.instance;
	}

	/**
	 * Stores the list itself; runSearch matches only the words past lastQueryLength.
	 */
	public final void setQueryWords(final ArrayList query)
	{
		queryLength = query.size();
		queryWords = query;
	}

	public final void setQuery(final String query)
	{
		this.query = query;
	}

	public final void setMatches(final ArrayList matches)
	{
		this.matches = matches;
	}

	public final ContactSource getContacts()
	{
		if (contacts == null)
		{
			// Created on first use and given the shared allItems list.
			contacts = new ContactSource(allItems);
		}
		return contacts;
	}

	public final void reset()
	{
		final int size = candidates.size();
		for (int i = 0; i < size; i++)
		{
			final Candidate c = (Candidate) candidates.get(i);
			if (c != null)
			{
				c.matches.clear();
			}
		}
		candidates.clear();
		pool.clear();
		Runtime.getRuntime().gc();
		queryLength = 0;
		lastQueryLength = 0;
		query = "";
	}

	/**
	 * taskCode selects a load (0), contact details (1) or a full reload (2), run on a new thread.
	 */
	public final void startTask(final Context context, final Handler handler,
			final int taskCode)
	{
		new Thread(new SearchTask(this, taskCode, context, handler)).start();
	}

	void reloadAll(final Context context)
	{
		allItems.clear();
		// Clearing allItems makes loadSources load every source again, not only sync contacts.
		ContactSource.callLogLoaded = false;
		loadSources(context);
	}

	void loadSources(final Context context)
	{
		if (loading)
		{
			return;
		}
		loading = true;
		// Sources load only into an empty list, but contacts are synced on every call.
		if (allItems.size() == 0)
		{
			if (sourceEnabled[1])
			{
				getContacts().load(context);
			}
			if (sourceEnabled[11])
			{
				if (appResults == null)
				{
					appResults = new HashMap();
				}
				AppSource.loadLaunchers(context, allItems, appResults);
			}
			if (sourceEnabled[12])
			{
				if (musicResults == null)
				{
					musicResults = new HashMap();
				}
				MusicSource.loadMusic(context, allItems, musicResults);
			}
			if (sourceEnabled[13])
			{
				if (bookmarkResults == null)
				{
					bookmarkResults = new HashMap();
				}
				BookmarkSource.loadBookmarks(context, allItems, bookmarkResults);
			}
		}
		if (sourceEnabled[1])
		{
			getContacts().sync(context);
		}
		loading = false;
	}

	public final Thread startSearch(final Handler handler)
	{
		final Thread searchTask = new SearchThread(this, handler);
		searchTask.start();
		return searchTask;
	}

	public final void refreshRanks(final Context context, final boolean force)
	{
		new RefreshTask(this, force, context).execute();
	}

	void runSearch(final Handler handler)
	{
		int depth = 0;
		int i = 0;
		int size = 0;
		matches.clear();
		if (lastQueryLength < queryLength)
		{
			// Each word added since the last search is matched in turn, as if typed one by one.
			final int wordCount = queryLength;
			// queryLength doubles as the loop counter, so each pass sees the word level being
			// matched. It is set back to wordCount afterward.
			for (queryLength = lastQueryLength + 1; queryLength <= wordCount; queryLength++)
			if (queryLength == 1)
			{
				final String word = (String) queryWords.get(0);
				depth = word.length();
				final char[] caps = new char[depth];
				i = 0;
				while (i < depth)
				{
					final char ch = word.charAt(i);
					caps[i] = Character.toUpperCase(ch);
					i++;
				}
				size = allItems.size();
				Candidate item = null;
				i = 0;
				while (i < size)
				{
					item = (Candidate) allItems.get(i);
					item.matches.clear();
					item.position = 0;
					final int totalEntries = item.entries.size();
					Suggestion entry = null;
					for (int j = 0; j < totalEntries; ++j)
					{
						entry = (Suggestion) item.entries.get(j);
						if (sourceEnabled[entry.type])
						{
							for (int k = 0; k < depth; k++)
							{
								item.startMatch(entry, caps[k]);
							}
							// A position of 0 marks an item not yet in candidates, so an item with
							// several matching entries is added only once.
							if (item.matches.size() > 0 && item.position == 0)
							{
								item.position = 1;
								candidates.add(item);
							}
						}
					}
					i++;
				}
			}
			else
			{
				// Later words extend only the candidates that matched every earlier word, that is,
				// those whose position equals the previous level.
				final String word = (String) queryWords.get(queryLength - 1);
				depth = word.length();
				size = candidates.size();
				Candidate item = null;
				i = 0;
				while (i < size)
				{
					item = (Candidate) candidates.get(i);
					if (item.position == queryLength - 1)
					{
						int matchIndex = item.matches.size() - 1;
						SearchMatch prevMatch = null;
						int j = matchIndex;
						while (j >= 0)
						{
							prevMatch = (SearchMatch) item.matches.get(j);
							// Stops at the first match, counted from the end, whose level is not
							// the previous word's, so only the newest level is extended.
							if (prevMatch.level != queryLength - 1)
							{
								break;
							}
							for (int k = 0; k < depth; k++)
							{
								final char ch = word.charAt(k);
								final char upper = Character.toUpperCase(ch);
								// Both the typed character and its uppercase form are tried when
								// matchLowercase is set; otherwise only the uppercase form is
								// tried.
								if (matchLowercase)
								{
									item.extendMatch(prevMatch, ch);
								}
								item.extendMatchSkipping(prevMatch, upper);
							}
							j--;
						}
						matchIndex = item.matches.size();
						final SearchMatch lastMatch = (SearchMatch) item.matches
								.get(matchIndex - 1);
						// The item advances only if its newest match reached the current level.
						if (lastMatch.level == queryLength)
						{
							item.position = queryLength;
						}
					}
					i++;
				}
			}
			queryLength = wordCount;
		}
		size = candidates.size();
		if (!skipRanking)
		{
			for (i = 0; i < size; i++)
			{
				final Candidate item = (Candidate) candidates.get(i);
				// Only candidates that matched every word are ranked and listed.
				if (item.position >= queryLength)
				{
					int matchIndex = item.matches.size();
					// After the query loses words, matches deeper than the current level are
					// dropped and position is lowered to the current level.
					if (item.position > queryLength)
					{
						item.position = queryLength;
						for (int j = matchIndex - 1; j >= 0; --j)
						{
							final SearchMatch prevMatch = (SearchMatch) item.matches
									.get(j);
							if (prevMatch.level > queryLength)
							{
								item.matches.remove(j);
							}
						}
					}
					// The best match is chosen afresh on each run; because the comparison is
					// strict, ties keep the first match with that rank.
					item.matchState = null;
					matchIndex = item.matches.size();
					for (int j = 0; j < matchIndex; j++)
					{
						final SearchMatch prevMatch = (SearchMatch) item.matches
								.get(j);
						if (prevMatch.level == queryLength)
						{
							// allCaps is true when the matched text has no lowercase letters.
							boolean allCaps = true;
							final int nameLen = prevMatch.text.length();
							for (int k = 0; k < nameLen; k++)
							{
								final char ch = prevMatch.text.charAt(k);
								if (Character.isLowerCase(ch))
								{
									allCaps = false;
									break;
								}
							}
							// a higher rank marks a better match
							int rank;
							// With allCaps and a start at offset 0, the rank is 6 if no tilde lies
							// between or after the matched offsets, 5 if one lies only after the
							// last, and 3 if one lies between. Otherwise the rank is 7 if the
							// match covers every non-tilde character, 4 if the offsets run 0, 1, 2
							// and so on, and 2 in any other case.
							if (allCaps
									&& ((Integer) prevMatch.offsets.get(0)) == 0)
							{
								rank = 0;
								int lastIdx = 0;
								for (int k = 1; k < prevMatch.level; k++)
								{
									final int nthIdx = (Integer) prevMatch.offsets
											.get(k);
									// Checks the text between consecutive matched offsets,
									// stopping one character before the next offset; for example,
									// offsets 0 and 4 check subtitle[0, 3).
									if (prevMatch.source.subtitle.substring(
											lastIdx, nthIdx - 1).indexOf('~') != -1)
									{
										rank = 3;
										break;
									}
									lastIdx = nthIdx;
								}
								if (rank == 0)
								{
									lastIdx = (Integer) prevMatch.offsets
											.get(prevMatch.level - 1);
									if (prevMatch.source.subtitle.substring(lastIdx)
											.indexOf('~') != -1)
									{
										rank = 5;
									}
									else
									{
										rank = 6;
									}
								}
							}
							else
							{
								final int textLen = prevMatch.source.subtitle.length();
								int tildes = 0;
								for (int l = 0; l < textLen; l++)
								{
									final char ch2 = prevMatch.source.subtitle
											.charAt(l);
									if (ch2 == '~')
									{
										tildes++;
									}
								}
								// For example, a 5-level match on "AB~CDE" (6 chars, one tilde)
								// ranks 7.
								if (prevMatch.level == textLen - tildes)
								{
									rank = 7;
								}
								else
								{
									boolean consecutive = true;
									for (int l = 0, size2 = prevMatch.offsets
											.size(); l < size2; l++)
									{
										if (((Integer) prevMatch.offsets.get(l)) != l)
										{
											consecutive = false;
											break;
										}
									}
									if (consecutive)
									{
										rank = 4;
									}
									else
									{
										rank = 2;
									}
								}
							}
							if ((item.matchState == null)
									|| (rank > item.priority))
							{
								item.matchState = prevMatch;
								item.entry = prevMatch.source;
								item.priority = rank;
							}
						}
					}
					matches.add(item);
				}
			}
			// Items that did not match every word get priority 1 if any of their ListEntry titles
			// contains the raw query.
			if (sourceEnabled[0])
			{
				final int regLen = query.length();
				if (regLen > 0)
				{
					final int itemCount = allItems.size();
					for (i = 0; i < itemCount; i++)
					{
						final Candidate item = (Candidate) allItems.get(i);
						if (item.position < queryLength)
						{
							// priority acts as a flag here, so each item joins matches once, shown
							// with its first entry.
							item.priority = 0;
							final ArrayList regItems = item.items;
							final int itemCount2 = regItems == null ? 0 : regItems.size();
							for (int j = 0; j < itemCount2; j++)
							{
								final ListEntry number = (ListEntry) regItems.get(j);
								// Every number is updated, so an unmatched number loses any span
								// left from an earlier run.
								final int matchPos = number.title.indexOf(query);
								if (matchPos != -1)
								{
									number.matchStart = matchPos;
									number.matchLength = regLen;
									if (item.priority == 0)
									{
										item.priority = 1;
										item.entry = (Suggestion) item.entries.get(0);
										matches.add(item);
									}
								}
								else
								{
									number.matchStart = -1;
									number.matchLength = 0;
								}
							}
						}
					}
				}
			}
			Collections.sort(matches);
		}
		// With skipRanking set, the word count still advances, so the next run extends from here.
		lastQueryLength = queryLength;
		final Message message = new Message();
		// Message 2 signals that matches holds this run's results.
		message.what = 2;
		handler.sendMessage(message);
	}
}
