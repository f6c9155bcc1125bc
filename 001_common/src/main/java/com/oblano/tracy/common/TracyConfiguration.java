package com.oblano.tracy.common;

import java.util.Properties;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The configuration read from a properties file. Its trace.classes lists class-name prefixes,
 * separated by commas; a class whose name starts with one of them is instrumented so that each of its
 * methods logs its entry through TracyLog.enter. Other classes come back as they were given.
 */
public class TracyConfiguration implements ITracyConfiguration {
  private final String[] m_tracedPrefixes;

  public TracyConfiguration(Properties properties) {
    m_tracedPrefixes = properties.getProperty("trace.classes", "").trim().split("\\s*,\\s*");
  }

  public byte[] transformedClassBytes(ClassLoader loader, String className, byte[] classBytes) {
    for (String prefix : m_tracedPrefixes) {
      if (prefix.length() > 0 && className.startsWith(prefix)) {
        return instrumented(classBytes);
      }
    }
    return classBytes;
  }

  private static byte[] instrumented(byte[] classBytes) {
    ClassReader reader = new ClassReader(classBytes);
    final String className = reader.getClassName().replace('/', '.');
    ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
    reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
      public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                       String[] exceptions) {
        MethodVisitor method = super.visitMethod(access, name, descriptor, signature, exceptions);
        if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
          return method;
        }
        final String methodName = className + '.' + name + descriptor;
        return new MethodVisitor(Opcodes.ASM9, method) {
          public void visitCode() {
            super.visitCode();
            visitLdcInsn(methodName);
            visitMethodInsn(Opcodes.INVOKESTATIC, "com/oblano/tracy/common/TracyLog", "enter",
                "(Ljava/lang/String;)V", false);
          }
        };
      }
    }, 0);
    return writer.toByteArray();
  }
}
