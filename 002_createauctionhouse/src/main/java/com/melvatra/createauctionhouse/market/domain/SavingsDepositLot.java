/*
 * Immutable record of one savings deposit; withCreditedDays and withAmount return copies that
 * change one field and keep the deposit time.
 */
package com.melvatra.createauctionhouse.market.domain;

/**
 * Staggered savings deposit accrual lot.
 */
public record SavingsDepositLot(
        long amountMills,
        long depositedAtMs,
        long creditedDays
) {
    public SavingsDepositLot withCreditedDays(long creditedDays) {
        return new SavingsDepositLot(amountMills, depositedAtMs, creditedDays);
    }

    public SavingsDepositLot withAmount(long amountMills) {
        return new SavingsDepositLot(amountMills, depositedAtMs, creditedDays);
    }
}
