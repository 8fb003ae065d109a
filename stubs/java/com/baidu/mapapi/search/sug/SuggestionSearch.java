/* Stand-in for the Baidu Map SDK search: keyword suggestions. The app only declares a field of this
 * type and never searches, so the class has no members. */
package com.baidu.mapapi.search.sug;

public class SuggestionSearch {
}
