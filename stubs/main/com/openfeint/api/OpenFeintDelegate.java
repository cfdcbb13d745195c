// Stand-in for the OpenFeint SDK (a score and achievement network; no registry serves it here):
// the game's listener, which the game extends.
package com.openfeint.api;

public class OpenFeintDelegate {
}
