/*
 * Keeps a queue of item and money deliveries for each player and turns them into inventory items
 * or bank credit when claimed. The add and deliver methods create PENDING entries with a fresh
 * repository id and the creation time; the deliver variants silently skip empty stacks and
 * non-positive amounts. claim moves an entry to CLAIMED, or leaves a smaller PENDING entry after a
 * partial item hand-over. It then records a MAILBOX_CLAIMED ledger row through LedgerService. The
 * change listener is called after every mailbox save.
 */
package com.melvatra.createauctionhouse.market.service;

import com.melvatra.createauctionhouse.market.domain.LedgerEntry;
import com.melvatra.createauctionhouse.market.domain.MailboxEntry;
import com.melvatra.createauctionhouse.market.domain.MarketErrorCode;
import com.melvatra.createauctionhouse.market.domain.MarketException;
import com.melvatra.createauctionhouse.market.domain.MarketResult;
import com.melvatra.createauctionhouse.market.domain.StoredItemStack;
import com.melvatra.createauctionhouse.market.repository.MailboxRepository;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Owns mailbox pending/claim lifecycle */
public final class MailboxService {
    private final MailboxRepository mailboxRepository;
    private final InventoryService inventoryService;
    private final ExchangeBankService exchangeBankService;
    private final LedgerService ledgerService;
    /**
     * Called with the affected player's id after each save. The constructor replaces null with a
     * no-op, so calls need no null check.
     */
    private final Consumer<UUID> mailboxChangeListener;

    public MailboxService(
            MailboxRepository mailboxRepository,
            InventoryService inventoryService,
            ExchangeBankService exchangeBankService,
            LedgerService ledgerService,
            Consumer<UUID> mailboxChangeListener) {
        this.mailboxRepository = mailboxRepository;
        this.inventoryService = inventoryService;
        this.exchangeBankService = exchangeBankService;
        this.ledgerService = ledgerService;
        this.mailboxChangeListener = mailboxChangeListener == null ? ignored -> {
        } : mailboxChangeListener;
    }

    /**
     * Item entries carry 0 money and money entries carry a null stack; claim relies on this split
     * to choose the item or money branch.
     */
    public MailboxEntry addItem(ServerPlayer player, MailboxEntry.Type type, StoredItemStack stack, String source) {
        MailboxEntry entry = new MailboxEntry(
                mailboxRepository.nextId(),
                player.getUUID(),
                type,
                MailboxEntry.Status.PENDING,
                stack,
                0L,
                source,
                System.currentTimeMillis());
        mailboxRepository.save(entry);
        notifyChanged(player.getUUID());
        return entry;
    }

    public MailboxEntry addMoney(ServerPlayer player, MailboxEntry.Type type, long amountMills, String source) {
        MailboxEntry entry = new MailboxEntry(
                mailboxRepository.nextId(),
                player.getUUID(),
                type,
                MailboxEntry.Status.PENDING,
                null,
                amountMills,
                source,
                System.currentTimeMillis());
        mailboxRepository.save(entry);
        notifyChanged(player.getUUID());
        return entry;
    }

    public MailboxEntry addItem(UUID playerId, MailboxEntry.Type type, StoredItemStack stack, String source) {
        MailboxEntry entry = new MailboxEntry(
                mailboxRepository.nextId(),
                playerId,
                type,
                MailboxEntry.Status.PENDING,
                stack,
                0L,
                source,
                System.currentTimeMillis());
        mailboxRepository.save(entry);
        notifyChanged(playerId);
        return entry;
    }

    public MailboxEntry addMoney(UUID playerId, MailboxEntry.Type type, long amountMills, String source) {
        // Delegates with no sale context: a null item id, zero quantity and zero unit price.
        return addMoney(playerId, type, amountMills, source, null, 0L, 0L);
    }

    public MailboxEntry addMoney(
            UUID playerId,
            MailboxEntry.Type type,
            long amountMills,
            String source,
            String saleItemId,
            long saleQuantity,
            long saleUnitMills) {
        // The sale fields let claim ledger rows report the sold item, quantity and unit price in
        // place of the stack's own data.
        MailboxEntry entry = new MailboxEntry(
                mailboxRepository.nextId(),
                playerId,
                type,
                MailboxEntry.Status.PENDING,
                null,
                amountMills,
                source,
                System.currentTimeMillis(),
                saleItemId,
                saleQuantity,
                saleUnitMills);
        mailboxRepository.save(entry);
        notifyChanged(playerId);
        return entry;
    }

    public List<MailboxEntry> entries(ServerPlayer player) {
        return mailboxRepository.findByPlayer(player.getUUID());
    }

    /**
     * Filters the player's full entry list. Claimed entries stay in the repository and are left
     * out here.
     */
    public List<MailboxEntry> pendingEntries(UUID playerId) {
        return mailboxRepository.findByPlayer(playerId).stream()
                .filter(e -> e.status() == MailboxEntry.Status.PENDING)
                .toList();
    }

    public int pendingCount(UUID playerId) {
        return pendingEntries(playerId).size();
    }

    public void deliverItem(
            MinecraftServer server, UUID playerId, MailboxEntry.Type type, StoredItemStack stack, String source) {
        // A null stack or a count of zero or less creates no entry and sends no notification.
        if (stack == null || stack.count() <= 0) {
            return;
        }
        addItem(playerId, type, stack, source);
    }

    public void deliverSpur(
            MinecraftServer server, UUID playerId, MailboxEntry.Type type, long amountMills, String source) {
        deliverSpur(server, playerId, type, amountMills, source, null, 0L, 0L);
    }

    public void deliverSpur(
            MinecraftServer server,
            UUID playerId,
            MailboxEntry.Type type,
            long amountMills,
            String source,
            String saleItemId,
            long saleQuantity,
            long saleUnitMills) {
        // Zero or negative amounts are ignored, so a sale that nets nothing leaves no mailbox
        // entry.
        if (amountMills <= 0L) {
            return;
        }
        addMoney(playerId, type, amountMills, source, saleItemId, saleQuantity, saleUnitMills);
    }

    public MarketResult claim(ServerPlayer player, long entryId) {
        // An unknown id throws MarketException, while an entry owned by another player returns a
        // failure with the same message.
        MailboxEntry entry = mailboxRepository.findById(entryId)
                .orElseThrow(() -> new MarketException(MarketErrorCode.NOT_FOUND, "Mailbox entry not found"));
        if (!entry.playerId().equals(player.getUUID())) {
            return MarketResult.fail(MarketErrorCode.NOT_FOUND, "Mailbox entry not found");
        }
        if (entry.status() != MailboxEntry.Status.PENDING) {
            // Any status other than PENDING counts as already claimed, so claiming again returns
            // STALE_STATE.
            return MarketResult.fail(MarketErrorCode.STALE_STATE, "Mailbox entry already claimed");
        }
        // An entry with a positive stack count always takes the item branch, even if it also holds
        // money. Money is credited only when there is no deliverable item.
        if (hasDeliverableItem(entry)) {
            StoredItemStack stack = entry.itemStack();
            // Invalid stored data stops the claim before any item moves, so the entry stays
            // PENDING.
            if (!inventoryService.isValidStoredItem(stack, player.serverLevel().registryAccess())) {
                return MarketResult.fail(MarketErrorCode.INVALID_ITEM, "Mailbox item data is invalid — clear stale entries in admin");
            }
            int given = inventoryService.giveItemPartial(player, stack, "mailbox_claim");
            // Nothing fit, so the entry is left untouched and PENDING.
            if (given <= 0) {
                return MarketResult.fail(MarketErrorCode.INVENTORY_FULL, "Inventory full");
            }
            // For example, a stored count of 64 with 40 given leaves 24. The entry is rewritten
            // under the same id as PENDING with a 24-item stack, and the ledger row records 40 as
            // PARTIAL.
            int remainingCount = stack.count() - given;
            if (remainingCount > 0) {
                StoredItemStack remainingStack = inventoryService.withCount(stack, remainingCount);
                mailboxRepository.save(new MailboxEntry(
                        entry.id(),
                        entry.playerId(),
                        entry.type(),
                        MailboxEntry.Status.PENDING,
                        remainingStack,
                        entry.moneyAmountSpur(),
                        entry.source(),
                        entry.createdAt(),
                        entry.saleItemId(),
                        entry.saleQuantity(),
                        entry.saleUnitMills()));
                recordClaimLedger(player, entry, stack.itemId(), given, "PARTIAL");
                notifyChanged(player.getUUID());
                return MarketResult.ok("Claimed " + given + "; " + remainingCount + " still in mailbox");
            }
        } else if (entry.moneyAmountSpur() > 0L) {
            exchangeBankService.credit(player, entry.moneyAmountSpur());
        } else {
            return MarketResult.fail(MarketErrorCode.INVALID_ITEM, "Nothing to claim");
        }
        // Reached after a full item hand-over or a money credit. The entry keeps its original
        // stack and amount and only its status becomes CLAIMED, which removes it from
        // pendingEntries.
        mailboxRepository.save(new MailboxEntry(
                entry.id(),
                entry.playerId(),
                entry.type(),
                MailboxEntry.Status.CLAIMED,
                entry.itemStack(),
                entry.moneyAmountSpur(),
                entry.source(),
                entry.createdAt(),
                entry.saleItemId(),
                entry.saleQuantity(),
                entry.saleUnitMills()));
        // The ledger item and quantity come from the sale context when there is one, otherwise
        // from the stored stack, with null and 0 for money-only entries.
        String itemId = entry.hasSaleContext()
                ? entry.saleItemId()
                : entry.itemStack() == null ? null : entry.itemStack().itemId();
        long qty = entry.hasSaleContext()
                ? entry.saleQuantity()
                : entry.itemStack() == null ? 0L : entry.itemStack().count();
        recordClaimLedger(player, entry, itemId, qty, "OK");
        notifyChanged(player.getUUID());
        return MarketResult.ok("Mailbox claim completed");
    }

    private void recordClaimLedger(ServerPlayer player, MailboxEntry entry, String itemId, long qty, String result) {
        // Gross and net are both the entry's money amount with a zero fee, and the unit price is 0
        // outside a sale context; the entry's source becomes the ledger note.
        long unitMills = entry.hasSaleContext() ? entry.saleUnitMills() : 0L;
        ledgerService.record(
                player.getUUID(),
                null,
                "mailbox",
                LedgerEntry.ActionType.MAILBOX_CLAIMED,
                itemId,
                qty,
                unitMills,
                entry.moneyAmountSpur(),
                0L,
                entry.moneyAmountSpur(),
                result,
                entry.source());
    }

    private static boolean hasDeliverableItem(MailboxEntry entry) {
        StoredItemStack stack = entry.itemStack();
        // A stack with count 0 counts as no item, so an entry with such a stack and no money fails
        // with Nothing to claim.
        return stack != null && stack.count() > 0;
    }

    private void notifyChanged(UUID playerId) {
        mailboxChangeListener.accept(playerId);
    }
}
