package com.tapjoy.internal;

import java.util.Observable;
import java.util.Observer;

final class fe$1 implements Observer {

    final fe task;

    fe$1(fe task) {
        this.task = task;
    }

    @Override
    public final void update(Observable observable, Object obj)
    {
        // Listen for one notification only; start the inner task unless it reported true
        ev.b.deleteObserver(this);
        // Any value but Boolean.TRUE, including null, proceeds; e and e.a must both be non-null.
        if (!Boolean.TRUE.equals(obj) &&
                task.e != null &&
                task.e.a != null)
        {
            // Overwrites any earlier c_2.
            task.c_2 = task.new b((byte) 0);
            task.c_2.e();
        }
    }
}
