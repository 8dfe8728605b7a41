/*
 * Marker interface with no members; ItemArray is the type shown implementing it.
 */
package com.mivorio.dev137436.app246205;

public interface ArrayMarker {
}
