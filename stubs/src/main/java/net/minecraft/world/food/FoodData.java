// Stand-in for Minecraft's FoodData: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setSaturation(float saturation) {
        this.saturationLevel = saturation;
    }

    public void eat(int food, float saturation) {
        this.foodLevel = Math.min(20, foodLevel + food);
        this.saturationLevel = Math.min(foodLevel, saturationLevel + food * saturation * 2.0F);
    }

    public boolean needsFood() {
        return foodLevel < 20;
    }
}
