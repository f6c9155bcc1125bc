package com.oblano.tracy.common;

/** A configuration, which transforms the classes it selects. */
public interface ITracyConfiguration extends IClassTransformer {
}
