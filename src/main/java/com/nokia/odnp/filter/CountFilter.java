/*
 * Keeps the first maxCount entries as a subList view of the input; a list at or under the limit is
 * returned unchanged.
 */
package com.nokia.odnp.filter;

import java.util.List;

public class CountFilter extends FilterChain
{
    private final int maxCount;

    public CountFilter(int maxCount)
    {
        this.maxCount = maxCount;
    }

    @Override
    protected List doFilter(List result)
    {
        if (result.size() > maxCount)
        {
            return result.subList(0, maxCount);
        }
        return result;
    }
}
