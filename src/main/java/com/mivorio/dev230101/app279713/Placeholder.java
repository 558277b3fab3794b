/*
 * An empty final class with no fields, methods or behaviour.
 */
package com.mivorio.dev230101.app279713;

public final class Placeholder {}
