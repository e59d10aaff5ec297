/*
 * Maps phone numbers to location names using the bundled anlocation.db asset. loadIndex reads the
 * header, the fixed 1000-slot name table and the prefix-group table once into static fields.
 * lookup then reopens the asset and reads one 2-byte name index for a single number, while
 * fillLocations streams forward through the record area for a whole sorted list. parsePrefix turns
 * a number into the key both readers use: a landline area code below 1000 or a 7-digit mobile
 * prefix.
 */
package com.lorvavik.search;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class PhoneLocation
{
	/**
	 * Slot 0 holds the empty name, so a stored index of 0 gives no location. The field stays null
	 * until loadIndex runs.
	 */
	private static ArrayList locations = null;
	private static int fileVersion;
	private static int headerSize;
	private static int prefixTableOffset;
	private static int recordOffset;
	private static int extendedOffset;
	/**
	 * Group codes in file order; a group's position in this array is its block number in the
	 * extended record area.
	 */
	private static int[] prefixes = new int[100];
	private static int prefixCount;

	// Walks the record table forward once, skipping from one entry's record to the next
	public static void fillLocations(final Context context, final ArrayList items)
	{
		if (PhoneLocation.locations == null)
		{
			PhoneLocation.loadIndex(context);
		}
		try (final DataInputStream dis = new DataInputStream(new BufferedInputStream(context.getResources().getAssets()
				.open("anlocation.db"))))
		{
			// The stream now sits at record 0 of the 1000 short-prefix records.
			dis.skipBytes(PhoneLocation.recordOffset);
			int groupPos = 0;
			// Seeded so that a first mobile code in group prefixes[0] needs no group search,
			// because after the jump below the stream sits at that group's suffix 0.
			int lastPrefix = PhoneLocation.prefixes[0];
			String lastLocation = "";
			int lastBlock = 0;
			final int groupCount = PhoneLocation.locations.size();
			// bytes already consumed past the last skip target
			int lastOffset = 0;
			final int size = items.size();
			int lastSuffix = 0;
			int lastRegion = 0;
			// The stream only moves forward, so items must be in ascending code order, as
			// ListEntry.compareTo sorts them. An IOException leaves the remaining entries with
			// their existing locations.
			for (int i = 0; i < size; i++)
			{
				final ListEntry entry = (ListEntry) items.get(i);
				final int prefix = entry.code;
				// Repeated codes reuse the last name. Because lastRegion starts at 0, leading
				// entries with code 0 get the empty location without any read.
				if (prefix == lastRegion)
				{
					entry.location = lastLocation;
				}
				else
				{
					int index;
					if (prefix < 1000)
					{
						// Moves relative to the last read. For example, going from code 10 to code
						// 20 skips 20 - 2 = 18 bytes to land on record 20.
						dis.skipBytes((prefix - lastRegion) * 2 - lastOffset);
						index = dis.readShort();
						lastOffset = 2;
					}
					else
					{
						if (lastBlock == 0)
						{
							// The first extended code skips the rest of the 1000-record area, so
							// the stream lands on group 0, suffix 0.
							dis.skipBytes((1000 - lastRegion) * 2 - lastOffset);
							lastBlock = 1;
							lastOffset = 0;
						}
						final int groupIndex = prefix / 10000;
						final int suffix = prefix % 10000;
						if (groupIndex != lastPrefix)
						{
							// The search runs only from the current group onward. An unknown group
							// gives index 0 and leaves the stream state unchanged.
							int j = groupPos;
							while (j < PhoneLocation.prefixCount)
							{
								if (PhoneLocation.prefixes[j] == groupIndex)
								{
									break;
								}
								j++;
							}
							if (j == PhoneLocation.prefixCount)
							{
								index = 0;
							}
							else
							{
								// Crosses whole 10000-record groups plus the suffix gap. For
								// example, moving from group 0 suffix 1234 to group 2 suffix 5
								// skips (20000 + 5 - 1234) * 2 - 2 bytes.
								dis.skipBytes(((j - groupPos) * 10000 + (suffix - lastSuffix)) * 2 - lastOffset);
								index = dis.readShort();
								lastOffset = 2;
								lastSuffix = suffix;
								lastPrefix = groupIndex;
								groupPos = j;
							}
						}
						else
						{
							dis.skipBytes((suffix - lastSuffix) * 2 - lastOffset);
							index = dis.readShort();
							lastOffset = 2;
							lastSuffix = suffix;
						}
					}
					// Negative indexes and ones above groupCount fall back to the empty name at
					// slot 0.
					if ((index > groupCount) || (index < 0))
					{
						index = 0;
					}
					entry.location = (String) PhoneLocation.locations.get(index);
					lastLocation = entry.location;
					lastRegion = prefix;
				}
			}
		}
		catch (final IOException e)
		{
		}
	}

	/**
	 * The offsets follow from fixed sizes: 6 + 40000 + 1 = 40007 for the group bytes, 40107 for
	 * the 1000 short records and 42107 for the extended groups.
	 */
	private static void loadIndex(final Context context)
	{
		PhoneLocation.locations = new ArrayList();
		PhoneLocation.locations.add("");
		try
		{
			final DataInputStream dis = new DataInputStream(new BufferedInputStream(context.getResources().getAssets()
					.open("anlocation.db")));
			PhoneLocation.fileVersion = dis.readInt();
			final int locationCount = dis.readShort();
			PhoneLocation.headerSize = 6;
			for (int i = 0; i < locationCount; i++)
			{
				final StringBuffer buf = new StringBuffer(40);
				for (int j = 0; j < 20; j++)
				{
					// Each name is 20 two-byte chars, padded and then trimmed.
					buf.append(dis.readChar());
				}
				PhoneLocation.locations.add(buf.toString().trim());
			}
			// Pads past the unused slots, so the name table always spans 1000 slots of 40 bytes.
			dis.skipBytes((1000 - locationCount) * 40);
			PhoneLocation.prefixCount = dis.readUnsignedByte();
			for (int i = 0; i < PhoneLocation.prefixCount; i++)
			{
				PhoneLocation.prefixes[i] = dis.readUnsignedByte();
			}
			PhoneLocation.prefixTableOffset = PhoneLocation.headerSize + 1000 * 40 + 1;
			// The group table fills a fixed 100 bytes after its count byte.
			dis.skipBytes(100 - PhoneLocation.prefixCount);
			PhoneLocation.recordOffset = PhoneLocation.prefixTableOffset + 100;
			PhoneLocation.extendedOffset = PhoneLocation.recordOffset + 1000 * 2;
			dis.close();
		}
		catch (final IOException e)
		{
		}
	}

	public static String lookup(final Context context, final String number)
	{
		String location = "";
		int offset = 0;
		if (!TextUtils.isEmpty(number))
		{
			final int prefix = PhoneLocation.parsePrefix(number);
			if (prefix == 0)
			{
				return location;
			}
			if (PhoneLocation.locations == null)
			{
				PhoneLocation.loadIndex(context);
			}
			int groupIndex = 0;
			if (prefix >= 1000)
			{
				groupIndex = prefix / 10000;
				int j = 0;
				for (j = 0; j < PhoneLocation.prefixCount; j++)
				{
					if (PhoneLocation.prefixes[j] == groupIndex)
					{
						break;
					}
				}
				if (j == PhoneLocation.prefixCount)
				{
					return location;
				}
				groupIndex = j;
				offset = (groupIndex * 10000 + prefix % 10000) * 2;
				offset += PhoneLocation.extendedOffset;
			}
			else
			{
				// Area codes index the short table directly; for example, 755 is read at 40107 +
				// 1510 = 41617.
				offset = PhoneLocation.recordOffset + prefix * 2;
			}
			groupIndex = 0;
			try (final DataInputStream dis = new DataInputStream(new BufferedInputStream(context.getResources().getAssets()
					.open("anlocation.db"))))
			{
				dis.skipBytes(offset);
				groupIndex = dis.readShort();
			}
			catch (final IOException e)
			{
			}
			// A failed read leaves 0 here, which gives the empty name.
			if ((groupIndex < 0) || (groupIndex >= PhoneLocation.locations.size()))
			{
				groupIndex = 0;
			}
			location = (String) PhoneLocation.locations.get(groupIndex);
		}
		return location;
	}

	/**
	 * Keeps digits only and drops a leading 86. More than 7 digits starting 13, 14, 15 or 18 give
	 * the first 7 digits, so "+86 138-0013-8000" gives 1380013. A leading 0 takes 3 digits after
	 * 01 or 02 and 4 otherwise, parsed without the zero, so 0755 gives 755 and 010 gives 10.
	 * Anything else gives 0.
	 */
	public static int parsePrefix(final String phone)
	{
		int prefix = 0;
		final int lenOrig = phone.length();
		if (lenOrig < 3)
		{
			return prefix;
		}
		final StringBuffer buf = new StringBuffer(lenOrig);
		for (int i = 0; i < lenOrig; i++)
		{
			final char ch = phone.charAt(i);
			if (Character.isDigit(ch))
			{
				buf.append(ch);
			}
		}
		final String phoneClean = buf.toString();
		final String phoneTrim;
		if (phoneClean.startsWith("86"))
		{
			phoneTrim = phoneClean.substring(2);
		}
		else
		{
			phoneTrim = phoneClean;
		}
		final int lenClean = phoneTrim.length();
		if (lenClean < 3)
		{
			return prefix;
		}
		final char ch1 = phoneTrim.charAt(0);
		final char ch2 = phoneTrim.charAt(1);
		if (lenClean > 7 && ch1 == '1')
		{
			if ((ch2 == '3') || (ch2 == '4') || (ch2 == '5') || (ch2 == '8'))
			{
				prefix = Integer.valueOf(phoneTrim.substring(0, 7));
				return prefix;
			}
		}
		if (ch1 == '0')
		{
			final int prefixLen = ch2 != '1' && ch2 != '2' ? 4 : 3;
			if (lenClean < prefixLen)
			{
				return prefix;
			}
			prefix = Integer.valueOf(phoneTrim.substring(0, prefixLen));
			return prefix;
		}
		return prefix;
	}

}
