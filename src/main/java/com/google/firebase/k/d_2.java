/*
 * Answers, for a given tag, which of four heartbeat kinds to send now, by asking a controller two
 * yes-or-no questions at the current time. The component registered by b() takes a Context and a
 * set of e_2 from the container and builds d_2. The private constructor wraps a supplier that
 * calls g_2.a(context) in v and makes a single-thread executor. Only the controller is kept in
 * a_4.
 */
package com.google.firebase.k;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.firebase.components.m;
import com.google.firebase.components.t;
import com.google.firebase.components.v;
import com.google.firebase.l.b;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements f_2 {
  /**
   * Names the worker thread of the executor built in the private constructor.
   */
  private static final ThreadFactory b = runnable -> new Thread(runnable, "heartbeat-information-executor");
  private b<g_2> a_4;

  private d_2(final Context context, Set<e_2> heartbeatClients) {
    // With core size 0, a cap of 1 and an unbounded queue, tasks run one at a time and the thread
    // ends after 30 idle seconds.
    this(
        new v(
            () -> {
              return g_2.a(context);
            }),
        heartbeatClients,
        new ThreadPoolExecutor(
            /* corePoolSize= */ 0,
            /* maximumPoolSize= */ 1,
            /* keepAliveTime= */ 30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            b));
  }

  @VisibleForTesting
  d_2(
      b<g_2>
          heartbeatController,
      Set<e_2>
          heartbeatClients,
      Executor executor) {
    this.a_4 = heartbeatController;
  }

  /** Creates a component for {@link f_2}. */
  @NonNull
  public static m<f_2> b() {
    m.b<f_2> builder =
        m.a(f_2.class);
    builder.b(t.i(Context.class));
    builder.b(t.j(e_2.class));
    builder.f(
        container -> {
          return new d_2(
              container.a(Context.class),
              container.b(e_2.class));
        });
    return builder.d();
  }

  @NonNull
  @Override
  public f_2.a a(@NonNull String heartbeatTag) {
    // One timestamp feeds both checks, so they judge the same instant.
    long currentTimeMillis = System.currentTimeMillis();
    boolean shouldSendSdkHeartbeat =
        a_4.get().d(heartbeatTag, currentTimeMillis);
    boolean shouldSendGlobalHeartbeat = a_4.get().c(currentTimeMillis);

    // COMBINED is tested first; both checks have already run, so each is asked on every call even
    // when the other is false.
    if (shouldSendSdkHeartbeat && shouldSendGlobalHeartbeat) {
      return f_2.a.COMBINED;
    } else if (shouldSendGlobalHeartbeat) {
      return f_2.a.GLOBAL;
    } else if (shouldSendSdkHeartbeat) {
      return f_2.a.SDK;
    } else {
      return f_2.a.NONE;
    }
  }
}
