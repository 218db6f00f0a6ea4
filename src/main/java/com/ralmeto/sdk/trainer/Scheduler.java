/*
 * Runs onExecute after a delay through a DelayedWorker held in one field. schedule reuses the
 * current worker after calling cancel on it, or creates a new worker when none exists or the old
 * one has terminated. If scheduling throws, it cancels that worker and retries once with a fresh
 * one, and a second failure is ignored.
 */
package com.ralmeto.sdk.trainer;

public abstract class Scheduler{

    DelayedWorker worker = null;

    public abstract void onExecute();

    /**
     * The label is used only by toString.
     */
    final String label;
    public Scheduler(String name){
        label = name;
    }

    public void cancel(){
        if(worker!=null){
            worker.cancel();
        }
    }

    /**
     * delayMs is handed to worker.schedule unchanged.
     */
    public void schedule(int delayMs){
        if(worker==null || worker.isTerminated()){
            worker = new DelayedWorker(true);
        }else{
            worker.cancel();
        }
        Task2 task = new Task2() {
            @Override
            public void run() {
                onExecute();
            }
        };
        try{
            worker.schedule(task, delayMs);
            return;
        }catch(Throwable e){
            e.printStackTrace();
            try{
                worker.cancel();
            }catch(Throwable ee){
                // ignored, the worker is replaced below
            }
        }

        // retry once with a fresh worker
        try{
            Task2 task2 = new Task2() {
                @Override
                public void run() {
                    onExecute();
                }
            };
            // Assigning the field before scheduling means a later cancel targets this new worker.
            worker = new DelayedWorker(true);
            worker.schedule(task2, delayMs);
        }catch(Throwable e){
            // ignored
        }
    }

    @Override
    public String toString(){
        return Scheduler.class.getSimpleName()+": "+label;
    }

}
