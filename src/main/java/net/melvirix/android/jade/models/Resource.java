/*
 * One entry of the resources map, looked up by id through DataProvider.
 */
package net.melvirix.android.jade.models;

public class Resource {
   public String url;
}
