package ru.zennovia.blueT;

/**
 * Has no members; it serves only as the type of Session.context.
 */
public final class Context {
}
