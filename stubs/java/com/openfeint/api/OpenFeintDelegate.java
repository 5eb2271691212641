// Stand-in for OpenFeint's delegate: the game hands in an empty one.
package com.openfeint.api;

public abstract class OpenFeintDelegate {
}
