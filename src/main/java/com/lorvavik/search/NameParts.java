/*
 * A plain holder filled per structured-name row, with no behaviour.
 */
package com.lorvavik.search;

/**
 * Family and given name from one structured-name row; both are non-empty.
 */
final class NameParts {

  String familyName;

  String givenName;
}
