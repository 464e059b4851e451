/*
 * Runs submitted work one item at a time on the given executor by chaining Play services Tasks.
 * Under lock, each submission continues from lastTask and then replaces lastTask with a Void
 * continuation of its own task, so the next submission waits for it. The caller gets the task that
 * carries its own result. isBackgroundThread checks backgroundFlag, which the constructor's first
 * job sets on the thread that runs it.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/** Ensures that submitted tasks get chained to avoid executing in parallel. */
public class SerialTaskExecutor
{
//region public members
public Task<Void> lastTask = Tasks.forResult(null);
/**
 * Guards the read and replacement of lastTask, so two submissions cannot continue from the same
 * predecessor and run side by side.
 */
public final Object lock = new Object();
public final ExecutorService executor;
public ThreadLocal<Boolean> backgroundFlag = new ThreadLocal<>();
//endregion public members

//region public methods
  public SerialTaskExecutor(ExecutorService executor)
    {
    this.executor = executor;
    // Only the thread that runs this job gets the flag; with a single-thread executor, that is the
    // thread for every job.
    this.executor.submit(
        new Runnable()
          {
          @Override
          public void run()
            { backgroundFlag.set(true); }
          });
    }

  public Executor getExecutor() { return this.executor; }

  public final boolean isBackgroundThread() { return Boolean.TRUE.equals(backgroundFlag.get()); }

  public void assertBackgroundThread()
    {
    if (!isBackgroundThread()) throw new IllegalStateException("Not running on background worker thread as intended.");
    }

  public <T> Task<T> submit(Callable<T> callable)
    {
    synchronized (lock)
      {
      Task<T> nextTask = lastTask.continueWith(executor, wrapCallable(callable));
      lastTask = chain(nextTask);
      return nextTask;
      }
    }

  public <T> Task<T> submitTask(Callable<Task<T>> callable)
    {
    synchronized (lock)
      {
      // continueWithTask makes the returned task finish only when the inner Task from callable
      // finishes, so the chain waits for that work too.
      Task<T> nextTask =
          lastTask.continueWithTask(executor, wrapCallable(callable));
      lastTask = chain(nextTask);
      return nextTask;
      }
    }

  public Task<Void> execute(final Runnable runnable)
    {
    return submit(
        new Callable<Void>()
          {
          @Override
          public Void call()
            {
            runnable.run();
            return null;
            }
          });
    }

  public final <T> Continuation<Void, T> wrapCallable(final Callable<T> callable)
    {
    return new Continuation<Void, T>()
      {
      @Override
      public T then(@NonNull Task<Void> task) throws Exception {
        return callable.call();
      }
    };
    }


  public final <T> Task<Void> chain(Task<T> task)
    {
    // The continuation returns null without reading the task's result. A failed or cancelled task
    // therefore still yields a successful Void, and later submissions keep running.
    return task.continueWith
        (executor, new Continuation<T, Void>()
          {
          @Override
          public Void then(@NonNull Task<T> task) { return null; }
          });
    }
//endregion public methods
}
