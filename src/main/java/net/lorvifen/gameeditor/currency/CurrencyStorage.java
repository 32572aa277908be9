/*
 * Forwards each reload, lookup and save call to CurrencyDefinitionIndex, turning its result types
 * into the records and enum declared here.
 */
package net.lorvifen.gameeditor.currency;

import java.util.Collection;

/**
 * Facade over the currency definition index.
 */
public final class CurrencyStorage {
    private CurrencyStorage() {
    }

    public static ReloadResult reload() {
        CurrencyDefinitionIndex.ReloadResult result = CurrencyDefinitionIndex.reload();
        return new ReloadResult(result.loaded(), result.errors());
    }

    public static boolean reloadIfChanged() {
        return CurrencyDefinitionIndex.reloadIfChanged();
    }

    public static Collection<CurrencyDefinition> all() {
        return CurrencyDefinitionIndex.all();
    }

    public static CurrencyDefinition get(String currencyId) {
        return CurrencyDefinitionIndex.get(currencyId);
    }

    public static boolean exists(String currencyId) {
        return CurrencyDefinitionIndex.exists(currencyId);
    }

    public static CurrencyDefinition getByPhysicalItemId(String physicalItemId) {
        return CurrencyDefinitionIndex.getByPhysicalItemId(physicalItemId);
    }

    public static CurrencyDefinition firstByItemIcon(String itemId) {
        return CurrencyDefinitionIndex.firstByItemIcon(itemId);
    }

    public static CurrencyDefinition firstByItemIcon(String itemId, String itemNbt) {
        return CurrencyDefinitionIndex.firstByItemIcon(itemId, itemNbt);
    }

    public static SaveResult create(String currencyId, String name) {
        return saveResult(CurrencyDefinitionIndex.create(currencyId, name));
    }

    public static SaveResult save(CurrencyDefinition definition) {
        return saveResult(CurrencyDefinitionIndex.save(definition));
    }

    public static boolean isValidCurrencyId(String currencyId) {
        return CurrencyDefinitionIndex.isValidCurrencyId(currencyId);
    }

    public static boolean isValidItemId(String itemId) {
        return CurrencyDefinitionIndex.isValidItemId(itemId);
    }

    private static SaveResult saveResult(CurrencyDefinitionIndex.SaveResult result) {
        // Maps the status by constant name. An index status with no SaveStatus constant of the
        // same name makes valueOf throw IllegalArgumentException, so any new status in the index
        // needs a matching constant here.
        return new SaveResult(SaveStatus.valueOf(result.status().name()));
    }

    public record ReloadResult(int loaded, int errors) {
    }

    public enum SaveStatus {
        OK,
        INVALID_ID,
        INVALID_PHYSICAL_ID,
        DUPLICATE_PHYSICAL_ID,
        DUPLICATE,
        IO_ERROR
    }

    /**
     * The factories cover four of the six statuses. INVALID_PHYSICAL_ID and DUPLICATE_PHYSICAL_ID
     * come only through saveResult.
     */
    public record SaveResult(SaveStatus status) {
        public static SaveResult ok() {
            return new SaveResult(SaveStatus.OK);
        }

        public static SaveResult invalidId() {
            return new SaveResult(SaveStatus.INVALID_ID);
        }

        public static SaveResult duplicate() {
            return new SaveResult(SaveStatus.DUPLICATE);
        }

        public static SaveResult ioError() {
            return new SaveResult(SaveStatus.IO_ERROR);
        }
    }
}
