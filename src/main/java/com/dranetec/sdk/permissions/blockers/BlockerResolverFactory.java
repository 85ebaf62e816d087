/*
 * Returns a new BlockerResolver on every call; nothing is cached.
 */
package com.dranetec.sdk.permissions.blockers;

public class BlockerResolverFactory {

    public static BlockerResolver getResolver() {
        return new BlockerResolver();
    }
}
