// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

import java.util.Date;

/** A period from a start date to an end date, both included. */
public final class TimeInterval
{
    private final Date start;
    private final Date end;

    public TimeInterval(Date start, Date end)
    {
        this.start = new Date(start.getTime());
        this.end = new Date(end.getTime());
    }

    public Date getStartDate()
    {
        return new Date(start.getTime());
    }

    public Date getEndDate()
    {
        return new Date(end.getTime());
    }

    /** True if the other interval lies wholly within this one. */
    public boolean contains(TimeInterval other)
    {
        return !other.start.before(start) && !other.end.after(end);
    }
}
