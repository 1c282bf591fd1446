package com.dortemex.polaris.context;

import com.dortemex.polaris.api.Span;

import java.io.Closeable;

/**
 * 我们通过 {@link #activate} 创建一个新的 Scope
 *
 * - 如果 Scope 当前有效，表示当前执行的代码是可以访问该 Scope（即表达了 Scope 封装的 {@link Span} ）
 * - Scope维护着一个与 Span 封装相关联的状态
 *
 * 实现 AutoCloseable 保证能够关闭调用 {@link #close()}
 */
public interface ScopeManager extends Closeable {

    /**
     * Returns a Closeable Scope; open it in try-with-resources so close() runs on every exit path.
     */
    Scope activate(Span span, boolean finishSpanOnClose);

    Scope active();

}
