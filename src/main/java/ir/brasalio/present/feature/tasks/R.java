package ir.brasalio.present.feature.tasks;

/** Resource ids of the tasks feature; it declares none of its own. */
public final class R {
    /** Private — never used. */
    private R() {}
}
