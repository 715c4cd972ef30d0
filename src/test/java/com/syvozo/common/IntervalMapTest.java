/*
 * merge returns how much of an added range was not already covered, and overlapping or touching
 * intervals join. toDbString lists each interval's start and end in order, and fromDbString reads
 * that form back.
 */
package com.syvozo.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntervalMapTest {

	@Test
	public void mergingCountsOnlyTheNewPartsAndJoinsNeighbours() {
		IntervalMap map = new IntervalMap();
		assertEquals(10, map.merge(0, 10));
		assertEquals(10, map.merge(20, 30));
		assertEquals(0, map.merge(new IntervalMap.Interval(2, 8)));
		// across both: only the gap 10..20 is new
		assertEquals(10, map.analyzeOverlap(new IntervalMap.Interval(5, 25)).unintersected());
		assertEquals("0,10,20,30", map.toDbString());
		// touching 30..40 joins; 50..60 stays apart
		assertEquals(10, map.merge(30, 40));
		assertEquals(10, map.merge(50, 60));
		assertEquals("0,10,20,40,50,60", map.toDbString());
		// Only 10..20 and 40..50 are new, so 10 + 10 = 20, and everything joins into 0..60.
		assertEquals(20, map.merge(new IntervalMap.Interval(5, 55)));
		assertEquals("0,60", map.toDbString());
		assertEquals(60, map.size());
	}

	@Test
	public void theDbFormKeepsTheIntervalsAndTheirLength() {
		// Size 250 is 100 from 100..200 plus 150 from 300..450.
		IntervalMap map = IntervalMap.fromDbString("100,200,300,450,9");
		assertEquals("100,200,300,450", map.toDbString());
		assertEquals(250, map.size());
		// Only 200..250 is new, since 300 is past 250, so 50 is added and the size becomes 300.
		assertEquals(50, map.merge(150, 250));
		assertEquals(300, map.size());
		// a reversed pair is dropped
		assertEquals("", IntervalMap.fromDbString("7,3").toDbString());
	}
}
