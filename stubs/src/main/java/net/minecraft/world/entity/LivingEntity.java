// Stand-in for Minecraft's LivingEntity: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class LivingEntity extends Entity {
    /**
     * The game's map holds only the attributes registered for the type; this one creates any
     * attribute at its default, so every living entity starts at max health 20.
     */
    private final AttributeMap attributes = new AttributeMap();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float health;
    private float absorptionAmount;
    private int airSupply = 300;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    public int hurtTime;
    public int hurtDuration;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // Attributes and health

    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    public int getAirSupply() {
        return airSupply;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying() || amount <= 0.0F) return false;
        // No armor, effect or enchantment reduction and no invulnerability ticks as in the game;
        // absorption soaks first, so 6 damage against 4 absorption takes 2 off health.
        float absorbed = Math.min(absorptionAmount, amount);
        absorptionAmount -= absorbed;
        setHealth(getHealth() - (amount - absorbed));
        hurtDuration = 10;
        hurtTime = hurtDuration;
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Posts NeoForge's death event on the server, as the loader's hook in the game's death does. */
    public void die(DamageSource source) {
        // Event cancellation is ignored, and nothing else of the game's death happens: no drops,
        // dying pose or removal.
        if (!level().isClientSide()) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source));
    }

    public void swing(InteractionHand hand) {
        if (!swinging || swingTime >= getCurrentSwing().durationTicks() / 2 || swingTime < 0) {
            this.swingTime = -1;
            this.swinging = true;
            this.swingingArm = hand;
        }
    }

    public boolean isSwinging() {
        return swinging;
    }

    /** The arm swing in use; every item here swings the default way. */
    public SwingAnimation getCurrentSwing() {
        return SwingAnimation.DEFAULT;
    }

    /** How far through its swing the arm is, 0 to 1. */
    public float getSwingAnimation(float partialTick) {
        return swinging ? Math.max(0.0F, (swingTime + partialTick) / getCurrentSwing().durationTicks()) : 0.0F;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    /** True when no solid block lies on the line between the two entities' eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        net.minecraft.world.phys.Vec3 from = getEyePosition();
        net.minecraft.world.phys.Vec3 to = other.getEyePosition();
        double distance = from.distanceTo(to);
        if (distance > 128.0) return false;
        // Samples points a quarter block apart and treats any non-air block as blocking, including
        // grass that the game's collider trace sees through; 10 blocks apart gives 40 steps and 39
        // points checked.
        int steps = (int) Math.ceil(distance * 4.0);
        for (int i = 1; i < steps; i++) {
            net.minecraft.world.phys.Vec3 point = from.lerp(to, (double) i / steps);
            net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(point.x, point.y, point.z);
            if (!level().getBlockState(pos).isAir()) return false;
        }
        return true;
    }

    // Effects

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    // Equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    @Override
    public SlotAccess getSlot(int slot) {
        // Indexed by enum order, 0 main hand to 7 saddle, not the game's slot numbers such as 98
        // for the main hand.
        EquipmentSlot[] slots = EquipmentSlot.values();
        if (slot < 0 || slot >= slots.length) return null;
        EquipmentSlot target = slots[slot];
        return new SlotAccess() {
            @Override
            public ItemStack get() {
                return getItemBySlot(target);
            }

            @Override
            public boolean set(ItemStack stack) {
                setItemSlot(target, stack);
                return true;
            }
        };
    }

    @Override
    public void tick() {
        super.tick();
        activeEffects.values().removeIf(effect -> !effect.tick());
        if (hurtTime > 0) hurtTime--;
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (swinging && ++swingTime >= getCurrentSwing().durationTicks()) {
            swingTime = 0;
            swinging = false;
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", health);
        output.putFloat("AbsorptionAmount", absorptionAmount);
        output.putInt("Air", airSupply);
        equipment.forEach((slot, stack) -> {
            if (!stack.isEmpty()) output.child("equipment").store(slot.getName(), ItemStack.CODEC, stack);
        });
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        health = input.getFloatOr("Health", getMaxHealth());
        absorptionAmount = input.getFloatOr("AbsorptionAmount", 0.0F);
        airSupply = input.getIntOr("Air", 300);
        input.child("equipment").ifPresent(child -> {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                child.read(slot.getName(), ItemStack.CODEC).ifPresent(stack -> equipment.put(slot, stack));
            }
        });
    }
}
