/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.norraria.lib.web;

public class GCSRequest {
}
