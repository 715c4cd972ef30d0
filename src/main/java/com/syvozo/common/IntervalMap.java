/*
 * Keeps a set of integer intervals and a running total of the length they cover. merge keeps the
 * list ordered by start, with no two intervals overlapping or touching. Adding an interval takes
 * two steps. analyzeOverlap first finds the stored neighbours at each end of the new interval and
 * how much of it they already cover. merge(OverlapInfo) then replaces everything from the left
 * neighbour to the right one with a single spanning interval and adds the uncovered length to the
 * total. toDbString and fromDbString save and restore the list as a flat comma-separated string.
 */
package com.syvozo.common;

import java.util.ArrayList;

public class IntervalMap {

    /**
     * Length is to - from, and the constructor rejects to <= from, so every interval has a
     * positive length; [5 .. 5] throws.
     */
    public static class Interval {
        public final int from;
        public final int to;

        public Interval(int from, int to) {
            if (to <= from)
                throw new IllegalArgumentException("invalid range: [ " + from + " .. " + to + " ]");
            this.from = from;
            this.to = to;
        }

        public int range() {
            return to - from;
        }

        @Override
        public String toString() {
            return String.format("[ %d .. %d ]", from, to);
        }
    }

    /**
     * Describes one end of a contender. OVERLAPS and TANGENT make merge absorb the neighbour on
     * that side, DISJOINT leaves it in place, and CONTAINS means there is no neighbour on that
     * side.
     */
    private static enum OverlapType {
        CONTAINS,
        OVERLAPS,
        DISJOINT,
        TANGENT
    }

    /**
     * lastBeforeFrom is the index of the last interval starting at or before the contender's
     * start, or -1 if there is none. firstAfterTo is the index of the first interval ending at or
     * after its end, or the list size if there is none.
     */
    public static class OverlapInfo {
        private Interval contender;

        private int lastBeforeFrom;
        private int firstAfterTo;

        private int leftOverlap;
        private int centersOverlap;
        private int rightOverlap;

        private OverlapType leftOverlapType;
        private OverlapType rightOverlapType;

        public Interval getContender() {
            return contender;
        }

        public int intersected() {
            // When one stored interval covers both ends, the two indices meet, and that interval's
            // coverage is already in leftOverlap. For example, with [0 .. 30] stored and contender
            // [5 .. 25], left and right overlap are both 20, and intersected is 20, not 40.
            boolean doubleCounting = firstAfterTo <= lastBeforeFrom;
            return leftOverlap + centersOverlap + (doubleCounting ? 0 : rightOverlap);
        }

        public int unintersected() {
            return contender.range() - intersected();
        }
    }

    private ArrayList<Interval> intervals = new ArrayList<Interval>();
    private int cumulativeLength = 0;

    /**
     * Returns the total covered length, not the number of intervals.
     */
    public int size() {
        return cumulativeLength;
    }

    public Interval get(int index) {
        return intervals.get(index);
    }

    /**
     * The scan assumes the list is ordered and non-overlapping. It stops at the first interval
     * that reaches the contender's end, so lastBeforeFrom never passes firstAfterTo. For example,
     * with [0 .. 10] and [20 .. 30] stored and contender [5 .. 25], the left overlap is 5, the
     * right overlap is 5 and the centre overlap is 0.
     */
    public OverlapInfo analyzeOverlap(Interval contender) {
        OverlapInfo oi = new OverlapInfo();
        oi.contender = contender;
        oi.lastBeforeFrom = -1;
        oi.firstAfterTo = intervals.size();

        for (int i = 0; i < intervals.size(); i++) {
            Interval ival = intervals.get(i);
            if (ival.from <= contender.from)
                oi.lastBeforeFrom = i;
            if (ival.to >= contender.to) {
                oi.firstAfterTo = i;
                break;
            }
        }

        int overlap = 0;
        if (oi.lastBeforeFrom >= 0) {
            Interval left_ival = intervals.get(oi.lastBeforeFrom);
            overlap = Math.max(Math.min(left_ival.to, contender.to) - contender.from, 0);
            oi.leftOverlapType =
                    overlap > 0 ? OverlapType.OVERLAPS :
                            left_ival.to == contender.from ? OverlapType.TANGENT :
                                    OverlapType.DISJOINT;
        } else {
            oi.leftOverlapType = OverlapType.CONTAINS;
        }
        oi.leftOverlap = overlap;
        overlap = 0;
        if (oi.firstAfterTo < intervals.size()) {
            Interval right_ival = intervals.get(oi.firstAfterTo);
            overlap = Math.max(contender.to - Math.max(right_ival.from, contender.from), 0);
            oi.rightOverlapType =
                    overlap > 0 ? OverlapType.OVERLAPS :
                            contender.to == right_ival.from ? OverlapType.TANGENT :
                                    OverlapType.DISJOINT;
        } else {
            oi.rightOverlapType = OverlapType.CONTAINS;
        }
        oi.rightOverlap = overlap;

        oi.centersOverlap = 0;
        // Intervals strictly between the two neighbours lie wholly inside the contender, so their
        // full lengths count as covered.
        for (int i = oi.lastBeforeFrom + 1; i < oi.firstAfterTo; i++)
            oi.centersOverlap += intervals.get(i).range();
        return oi;
    }

    public int merge(int from, int to) {
        return merge(new Interval(from, to));
    }

    public int merge(Interval contender) {
        return merge(analyzeOverlap(contender));
    }

    /**
     * A neighbour that is DISJOINT or absent stays in place, and the contender's own end is used
     * for that side. Continuing the [5 .. 25] example, indices 0 to 1 are replaced by [0 .. 30],
     * and the total rises from 20 to 30. The OverlapInfo must come from the current list, because
     * a later merge shifts the indices.
     */
    public int merge(OverlapInfo overlap) {
        int merge_from, merge_to, new_interval_from, new_interval_to;
        if (overlap.leftOverlapType == OverlapType.OVERLAPS
                || overlap.leftOverlapType == OverlapType.TANGENT) {
            merge_from = overlap.lastBeforeFrom;
            new_interval_from = intervals.get(merge_from).from;
        } else {
            merge_from = overlap.lastBeforeFrom + 1;
            new_interval_from = overlap.contender.from;
        }
        if (overlap.rightOverlapType == OverlapType.OVERLAPS
                || overlap.rightOverlapType == OverlapType.TANGENT) {
            merge_to = overlap.firstAfterTo;
            new_interval_to = intervals.get(merge_to).to;
        } else {
            merge_to = overlap.firstAfterTo - 1;
            new_interval_to = overlap.contender.to;
        }

        // Each remove shifts the next interval into slot merge_from. On an empty list merge_to is
        // -1, so nothing is removed.
        while (merge_to >= merge_from) {
            intervals.remove(merge_from);
            merge_to--;
        }
        intervals.add(merge_from, new Interval(new_interval_from, new_interval_to));
        int new_range = overlap.unintersected();
        cumulativeLength += new_range;
        return new_range;
    }

    public int merge(IntervalMap map) {
        int cumulative = 0;
        // each merge(ival) already adds its new length to cumulativeLength
        for (Interval ival : map.intervals)
            cumulative += merge(ival);
        return cumulative;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Intervals:\n");
        for (Interval ival : intervals)
            sb.append(ival.toString()).append("\n");
        return sb.toString();
    }

    /**
     * Writes the pairs flattened into one list, so [0 .. 10] and [20 .. 30] become "0,10,20,30";
     * an empty map gives "".
     */
    public String toDbString() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Interval ival : intervals) {
            if (!first) sb.append(",");
            else first = false;
            sb.append(ival.from).append(",").append(ival.to);
        }
        return sb.toString();
    }

    /**
     * Pairs are appended as given, without sorting or merging, so the string must list disjoint
     * intervals in ascending order, as toDbString writes them. A trailing unpaired number is
     * dropped, a pair with to <= from is skipped instead of throwing, and a non-numeric element
     * throws NumberFormatException.
     */
    public static IntervalMap fromDbString(String dbString) {
        IntervalMap result = new IntervalMap();
        if (dbString == null || dbString.isEmpty()) return result;

        String[] splits = dbString.split(",");
        int from, to;
        int pairs = splits.length / 2;
        for (int i = 0; i < pairs; i++) {
            from = Integer.parseInt(splits[i * 2]);
            to = Integer.parseInt(splits[i * 2 + 1]);
            if (to > from) {
                result.intervals.add(new Interval(from, to));
                result.cumulativeLength += to - from;
            }
        }
        return result;
    }

}
