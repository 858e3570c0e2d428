/* Stand-in for the CloudView search answer beans (com.exalead.search.v10): a search answer as objects (only named as a
 * return type). */
package com.exalead.search.v10;

public class Answer {
}
