/*
 * Evaluates campaign condition trees, where an Operation holds an operator and an array of
 * operands, each either a nested Operation or a Long. eval recurses through the tree to a single
 * long, and a nonzero result means true. The leaf operators read event counts and times from the
 * DB, fields of the State, the clock, or the event that triggered this evaluation. evalShow,
 * evalHide and evalDelete set campignID before evaluating, so a "$" argument inside a condition
 * refers to the campaign being checked. A malformed tree makes eval throw OperandException.
 */
package com.brabera.campaign.impl;

import com.brabera.campaign.DB;
import com.brabera.campaign.model.Campaign;
import com.brabera.campaign.model.Event;
import com.brabera.campaign.model.EventType;
import com.brabera.campaign.model.OperandException;
import com.brabera.campaign.model.Operation;
import com.brabera.campaign.model.Operator;
import com.brabera.campaign.model.State;
import com.brabera.campaign.model.StateVar;

/**
 * 
 * Computation class for campaign operations
 */
public class Compute {

	/** DB to retrieve the event values from */
	private final DB db;
	/** last event, passsed to the checker */
	private final Event lastEvent;
	/** changing state (for get) */
	private final State state;
	/** the current campaign id */
	public String campignID;
	
	/**
	 * Constructor
	 * @param db event DB
	 * @param lastEvent last event
	 * @param state state variables
	 */
	public Compute(DB db, Event lastEvent, State state) {
		this.db = db;
		this.lastEvent = lastEvent;
		this.state = state;
	}
	
	// ------------------------------------------------------------------------
	// Boolean helpers
	boolean evalBool(Object op) {
		return evalOperand(op) != 0;
	}

	// ------------------------------------------------------------------------
	// Long helpers

	/** Evaluate long operand */
	long evalOperand(Object op) {
		if(op instanceof Operation) {
			return eval((Operation) op);
		} else if(op instanceof Long) {
			return (Long) op;
		} else {
			// Any other operand type, such as a String or an Integer, is rejected here rather than
			// converted.
			throw new OperandException("Invalid operand: " + op.getClass().getSimpleName() + " " + op);
		}
	}
	
	/** check for exactly one operand */
	static void check1(Operation op) {
		if(op.v.length != 1) {
			throw new OperandException("Too " 
					+ (op.v.length > 1 ? "many" : "few") 
					+ " operands: " + op.v.length + "/1");
		}
	}
	
	/** check for one or two operands */
	static void check12(Operation op) {
		if(op.v.length < 1 || op.v.length > 2) {
			throw new OperandException("Too " 
					+ (op.v.length > 2 ? "many" : "few") 
					+ " operands: " + op.v.length + "/[1..2]");
		}
	}
	
	/** check for the operation to have at least 'num' operands */
	static void checkGTE(Operation op, int num) {
		if(op.v.length < num) {
			throw new OperandException("Too few operands: " + op.v.length + "/" + num);
		};		
	}
	
	/** get event type from argument 1 */
	private static EventType arg1(Operation op) {
		// The first operand must be a String that names an EventType constant, or valueOf throws
		// IllegalArgumentException.
		return EventType.valueOf((String) op.v[0]);
	}
	
	/** get campaign id from argument 2 or null if not present or '$' */
	private String arg2(Operation op) {
		if(op.v.length < 2) {
			return null;
		}
		String id = (String) op.v[1];
		// "$" resolves to whichever campaign the last evalShow, evalHide or evalDelete call was
		// checking.
		if(id.equals("$")) {
			return campignID;
		}
		return id;
	}
	
	/** evaluate operation */
	long eval(Operation op) {
		if(op.op == null) {
			throw new OperandException("Not implemented operator: " + op.op);
		}
		switch (op.op) {
		case min:
			checkGTE(op, 1);
			// Starting at Long.MAX_VALUE lets any operand lower it, so min(5, 3) gives 3; max
			// mirrors this from Long.MIN_VALUE.
			long min = Long.MAX_VALUE;
			for(Object o: op.v) {
				min = Math.min(min, evalOperand(o));
			}
			return min;
		case max:
			checkGTE(op, 1);
			long max = Long.MIN_VALUE;
			for(Object o: op.v) {
				max = Math.max(max, evalOperand(o));
			}
			return max;
		case abs:
			check1(op);
			return Math.abs((long) evalOperand(op.v[0]));
		case not:
			check1(op);
			return evalBool(op.v[0]) ? 0 : 1;
		// comparison operators
		case gt:case gte:case lt:case lte:case eq:case ne:
			// Every later operand is compared against the first one, not against its neighbour,
			// and evaluation stops at the first failure. So gt(10, 3, 7) checks 10>3 and 10>7 and
			// gives 1, while lt(1, 5, 0) gives 0.
			checkGTE(op, 2);
			boolean res = true;
			long lastVal = evalOperand(op.v[0]);
			boolean first = true;
			for(Object o: op.v) {
				if(first) {
					first = false;
					continue;
				}
				if(!cmp(op.op, lastVal, evalOperand(o))) {
					res = false;
					break;
				}
			}
			return res ? 1 : 0;
		// boolean operators
		case or:
			// Both or and and short-circuit, so later operands are not evaluated. With no
			// operands, or yields 0 and and yields 1.
			for(Object o: op.v) {
				if(evalBool(o)) {
					return 1;
				}
			}
			return 0;
		case and:
			for(Object o: op.v) {
				if(!evalBool(o)) {
					return 0;
				}
			}
			return 1;
		case add:
			// An empty add yields 0, and overflow wraps silently like any long sum.
			long sum = 0;
			for(Object o: op.v) {
				sum += evalOperand(o);
			}
			return sum;
		case sub:
			checkGTE(op, 1);
			long sub = evalOperand(op.v[0]);
			// A single operand is negated, so sub(4) gives -4. Otherwise the remaining operands
			// are subtracted from the first, so sub(10, 3, 2) gives 5.
			if(op.v.length == 1) {
				return -sub;
			}
			boolean skipFirst = true;
			for(Object o: op.v) {
				if(skipFirst) {
					skipFirst = false;
					continue;
				}
				sub -= evalOperand(o);
			}
			return sub;
		// DB functions
		case count:
			check12(op);
			return db.getCount(arg1(op), arg2(op));
		case lastTime:
			check12(op);
			return db.getLastTimeOf(arg1(op), arg2(op));
		case firstTime:
			check12(op);
			return db.getFirstTimeOf(arg1(op), arg2(op));
		case timeSince:
			check12(op);
			// Milliseconds elapsed between the stored last occurrence and now.
			return System.currentTimeMillis() - db.getLastTimeOf(arg1(op), arg2(op));
		case on:
			check12(op);
			String campId = arg2(op);
			// True only when the triggering event has the named type and, if a campaign id was
			// given, carries that same campId.
			return (campId == null || campId.equals(lastEvent.campId)) &&  lastEvent.type == arg1(op) ? 1 : 0;
		// State functions
		case getVar:
			check1(op);
			StateVar var = StateVar.valueOf((String) op.v[0]);
			switch (var) {
			case HAS_PIN:
				return state.hasPin ? 1 : 0;
				
			case HAS_ACCOUNT:
				return state.hasAccount ? 1 : 0;

			case COUNT_LOYALTY_CARDS:
				return state.loyaltyCardsCnt;

			case COUNT_GIFT_CARDS:
				return state.giftCardsCnt;
				
			default:
				throw new OperandException("Invalid state variable: " + op.v[0]);
			}
		case now:
			return System.currentTimeMillis();
		default:
			break;
		}
		throw new OperandException("Not implemented operator: " + op.op);
	}
	
	/** helper for comparison */
	static boolean cmp(Operator operator, long lastVal, long v) {
		switch (operator) {
		case gt:
			return lastVal > v;
		case gte:
			return lastVal >= v;
		case lt:
			return lastVal < v;
		case lte:
			return lastVal <= v;
		case eq:
			return lastVal == v;
		case ne:
			return lastVal != v;
		default:
			break;
		}
		throw new OperandException("Not a comparable operator: " + operator);
	}

	public boolean toBool(Operation op) {
		// A missing condition counts as false. A campaign with no hideOn or deleteOn is then
		// removed only when its end time passes.
		return op != null && eval(op) != 0;
	}

	public boolean evalShow(Campaign campaign) {
		// A from or to of 0 leaves that side open. The start bound is exclusive and the end bound
		// is inclusive, and the condition is evaluated only inside this window.
		if((campaign.from == 0 || campaign.from < System.currentTimeMillis())
				&& (campaign.to == 0 || campaign.to >= System.currentTimeMillis())) {
			campignID = campaign.id;
			return toBool(campaign.condition);
		}
		return false;
	}

	public boolean evalDelete(Campaign campaign) {
		// Once to has passed, the campaign is deleted without evaluating deleteOn, and evalHide
		// applies the same rule.
		if(campaign.to != 0 && campaign.to < System.currentTimeMillis()) {
			return true;
		}
		campignID = campaign.id;
		return toBool(campaign.deleteOn);
	}

	public boolean evalHide(Campaign campaign) {
		if(campaign.to != 0 && campaign.to < System.currentTimeMillis()) {
			return true;
		}
		campignID = campaign.id;
		return toBool(campaign.hideOn);
	}
}
