/*
 * Server reply to a consumption report: the user's new balance, extra spending and per-book
 * consumption updates.
 */
package com.syvozo.api;

import java.util.List;

public class ConsumptionResponse {
    public Long user_id;
    public Double new_user_balance_usd;
    public Double total_extra_spending_usd;

    public List<ConsumptionUpdate> consumptionUpdates;
}
