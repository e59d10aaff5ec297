/*
 * Holds one contact's company and job title, as read by ContactSource.loadDetails.
 */
package com.lorvavik.search;

final class Organization {

  String company;

  String title;
}
