package com.oblano.tracy.common;

public interface IClassTransformer {
  /** The bytes to define for the class: transformed, or the given bytes. */
  byte[] transformedClassBytes(ClassLoader loader, String className, byte[] classBytes);
}
