package com.lorvavik.search;

/**
 * One searchable text of a candidate, registered under that text.
 */
public final class Suggestion {
  // 1 display name, 2 phone location, 3 company, 4 job title, 5 nickname, 6 structured name,
  // 7 postal address, 8 email, 9 instant messaging, 10 note, 11 application, 13 bookmark
  public byte type;
  public String text;
  public String subtitle;
  public boolean selected = false;
}
