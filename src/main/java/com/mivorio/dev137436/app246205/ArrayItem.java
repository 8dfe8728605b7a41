package com.mivorio.dev137436.app246205;

/**
 * An element of an ItemArray.
 */
public class ArrayItem {
}
