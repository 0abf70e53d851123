/*
 * Empty class with no fields or methods; it holds no state.
 */
package io.evvitra.support;

public final class SupportApp_ComponentTreeDeps {
}
