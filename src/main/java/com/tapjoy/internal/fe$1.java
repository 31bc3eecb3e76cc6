package com.tapjoy.internal;

import java.util.Observable;
import java.util.Observer;

final class fe$1 implements Observer {

    final /* synthetic */ fe this$0;

    fe$1(fe task) {
        this$0 = task;
    }

    @Override
    public final void update(Observable observable, Object obj)
    {
        // Listen for one notification only; start the inner task unless it reported true
        ev.b.deleteObserver(this);
        // Any value but Boolean.TRUE, including null, proceeds; e and e.a must both be non-null.
        if (!Boolean.TRUE.equals(obj) &&
                this$0.e != null &&
                this$0.e.a != null)
        {
            // Overwrites any earlier c_2.
            this$0.c_2 = this$0.new b((byte) 0);
            this$0.c_2.e();
        }
    }
}
