/*
 * Rewrites the target class with ASM so that its init method registers every collected proxy
 * class. execute reads the bytes and routes them through ContextInjectClassVisitor, then returns
 * the rewritten bytes. That visitor wraps only methods named init in ContextInjectMethodAdapter.
 * Before each return instruction, the adapter adds one static registerContextInjectCallback call
 * per proxy name.
 */
package com.dordalia.contextPlugin

import java.io.InputStream
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

class ContextInjector(val proxyClasses: List<String>) {

    fun execute(inputStream: InputStream): ByteArray {
        val classReader = ClassReader(inputStream)
        // COMPUTE_MAXS recomputes stack and local sizes to fit the pushed String; stack map frames
        // are not recomputed.
        val classWriter = ClassWriter(ClassWriter.COMPUTE_MAXS)
        val classVisitor = ContextInjectClassVisitor(classWriter)
        classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES)
        return classWriter.toByteArray()
    }

    private inner class ContextInjectClassVisitor(private val classVisitor: ClassVisitor) :
        ClassVisitor(Opcodes.ASM9, classVisitor) {
        override fun visitMethod(
            access: Int,
            name: String?,
            desc: String?,
            signature: String?,
            exception: Array<out String>?
        ): MethodVisitor {

            var mv = classVisitor.visitMethod(access, name, desc, signature, exception)
            // Matches by name only, so any overload named init gets the calls.
            if (GlobalConfig.INJECT_METHOD_NAME == name) {
                mv = ContextInjectMethodAdapter(mv, access, name, desc)
            }
            return mv
        }
    }

    private inner class ContextInjectMethodAdapter(
        mv: MethodVisitor, access: Int, name: String, desc: String?
    ) :
        AdviceAdapter(Opcodes.ASM9, mv, access, name, desc) {
        override fun visitInsn(opcode: Int) {
            // Covers IRETURN, LRETURN, FRETURN, DRETURN, ARETURN and RETURN, so the calls run on
            // every normal exit but not when the method throws.
            if (opcode in Opcodes.IRETURN..Opcodes.RETURN) {//IRETURN到RETURN，参照Opcodes
                if (proxyClasses.isEmpty()) {
                    println("${GlobalConfig.TAG}:Nothing to inject!")
                }
                // Calls follow collection order: directory classes first, then jar classes.
                proxyClasses.forEach {

                    println("${GlobalConfig.TAG}:Start inject [$it#registerContextInjectCallback] into [com.dordalia.contextPlugin.api.ContextInject#init]")
                    // E.g. "ContextInject$$Foo$$Proxy.class" drops ".class" and becomes
                    // "com.dordalia.contextPlugin.compiler.apt.proxy.ContextInject$$Foo$$Proxy".
                    val proxyName = GlobalConfig.PROXY_CLASS_PACKAGE_NAME + ".${
                        it.substring(
                            0,
                            it.length - GlobalConfig.CLAZZ.length
                        )
                    }"
                    mv.visitLdcInsn(proxyName) //参数一为类名,数据类型String字面量常量池的引用
                    // Each call pops the String pushed by the LDC and returns void, as
                    // (Ljava/lang/String;)V says, so the stack is back to its prior state before
                    // the return.
                    mv.visitMethodInsn(
                        Opcodes.INVOKESTATIC,  // INVOKESTATIC，调用静态方法
                        GlobalConfig.INJECT_CLASS_NAME.replace(".", "/"),  // 要调用类的全限定名
                        GlobalConfig.INJECT_TARGET_METHOD_NAME,  // 方法名
                        GlobalConfig.INJECT_PARAMS_DESC,  // 方法描述符(参数类型+返回值)
                        false
                    )
                }
            }
            // The original return follows the added calls, so a return value already on the stack
            // is left in place.
            super.visitInsn(opcode)
        }
    }
}
