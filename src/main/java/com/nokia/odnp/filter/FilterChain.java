package com.nokia.odnp.filter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs its own doFilter, then each appended filter in order, each on the output of the one before.
 */
public abstract class FilterChain
{

    protected final List filters = new LinkedList();

    /**
     * Add filter to chain.
     *
     * @param filter Filter to append; ignored if <code>null</code>.
     * @return This chain.
     */
    public final FilterChain addFilter(FilterChain filter)
    {
        if (filter != null)
        {
            filters.add(filter);
        }
        return this;
    }

    public final List filter(List input)
    {
        // Null or empty input is returned as is, so doFilter never receives it.
        if (input == null || input.isEmpty())
        {
            return input;
        }
        List result = doFilter(input);
        for (Iterator it = filters.iterator(); it.hasNext();)
        {
            FilterChain filter = (FilterChain) it.next();
            // Once a filter empties the list, the filters after it are not run.
            if (!result.isEmpty())
            {
                result = filter.filter(result);
            }
            else break;
        }
        return result;
    }

    /**
     * Apply filtering to input.
     *
     * @param input Original list of WIFI scans. <code>input</code> is not <code>null</code> or empty.
     * @return Filtered list.
     */
    protected abstract List doFilter(List input);
}
