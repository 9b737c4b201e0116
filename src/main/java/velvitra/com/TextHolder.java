/*
 * Package-private mutable holder for a single String field, text.
 */
package velvitra.com;

class TextHolder {
    String text;
}
