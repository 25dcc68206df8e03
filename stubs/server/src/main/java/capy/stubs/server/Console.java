/*
 * Stand-in for the server console: parses console lines and runs them on the main thread, firing
 * real events through the plug-ins' handlers and printing what happened.
 */
package capy.stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

class Console {
    static final String HELP = """
            Console lines (a leading # makes a comment; <p> is an online player's name):
              /<command> [args]            run a command as the console
              as <p> /<command> [args]     run a command as a player (PlayerCommandPreprocessEvent first)
              tab <p|console> /<command> [args]   print the tab completions (end with a space for a new argument)
              join <name> [op]             a player joins (UUID from the name); quit <p> leaves
              op <p> | deop <p>            give or take op (op has every permission)
              perm <p> <node> true|false|unset   set a permission for the player
              chat <p> <text>              AsyncPlayerChatEvent from another thread, then the chat line
              click <p> <rawSlot> [LEFT|RIGHT|SHIFT_LEFT|SHIFT_RIGHT|MIDDLE|DROP|NUMBER_KEY]   click in the open view
              drag <p> <rawSlot> <rawSlot>...   drag the cursor item over slots
              close <p>                    close the open menu (InventoryCloseEvent)
              move <p> <x> <y> <z> [yaw pitch]   walk (PlayerMoveEvent); tp <p> <x> <y> <z> teleports
              damage <p> <amount> [by <p>] hurt a player (EntityDamage(ByEntity)Event; lethal damage kills)
              shoot <shooter> <victim> <amount>  an arrow from shooter hits victim
              death <p>                    the player dies (PlayerDeathEvent with inventory drops) and respawns
              break <p> <x> <y> <z>        break a block; place <p> <x> <y> <z> <MATERIAL> places one
              drop <p> <slot>              drop an inventory slot; pickup <p> <MATERIAL> [amount] picks an item up
              give <p> <MATERIAL> [amount] put an item in the inventory; food <p> <level> changes food
              gamemode <p> <MODE>; heal <p>
              setblock <x> <y> <z> <MATERIAL>; getblock <x> <y> <z>
              inv <p> | menu <p> | info <p> | players   print state
              tick [n]                     run n ticks (default 1) of the scheduler
              help | stop""";

    private final StandInServer server;

    Console(StandInServer server) {
        this.server = server;
    }

    static String describe(Location l) {
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f", l.getWorld() == null ? "?" : l.getWorld().getName(),
                l.getX(), l.getY(), l.getZ());
    }

    static String itemText(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return "empty";
        }
        StringBuilder text = new StringBuilder(item.getType().name());
        if (item.getAmount() != 1) {
            text.append(" x").append(item.getAmount());
        }
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(StandInServer.strip(meta.getDisplayName())).append('"');
        }
        return text.toString();
    }

    void execute(String raw) {
        // Only leading space goes: a tab line's trailing space asks for the next argument.
        String line = raw.stripLeading();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        server.print("> " + line);
        try {
            run(line);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            server.print("Error: " + e.getMessage() + " (type help)");
        }
    }

    private PlayerImpl player(String name) {
        PlayerImpl player = server.player(name);
        if (player == null) {
            throw new IllegalArgumentException("no online player " + name);
        }
        return player;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("unknown material " + name);
        }
        return material;
    }

    private Location at(PlayerImpl player, String[] a, int from) {
        Location l = new Location(player == null ? server.world : player.getWorld(), Double.parseDouble(a[from]),
                Double.parseDouble(a[from + 1]), Double.parseDouble(a[from + 2]));
        if (player != null) {
            l.setYaw(a.length > from + 3 ? Float.parseFloat(a[from + 3]) : player.getLocation().getYaw());
            l.setPitch(a.length > from + 4 ? Float.parseFloat(a[from + 4]) : player.getLocation().getPitch());
        }
        return l;
    }

    private void run(String line) {
        if (line.startsWith("/")) {
            server.dispatchCommand(server.consoleSender, line.substring(1));
            return;
        }
        String[] a = line.split("\\s+");
        String rest = a.length > 2 ? line.split("\\s+", 3)[2] : "";
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "help" -> server.print(HELP);
            case "stop" -> server.print("Use stop at the end of input (the server stops when input ends).");
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) {
                    server.scheduler.tick();
                }
                server.print("[tick] " + server.scheduler.currentTick());
            }
            case "join" -> join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
            case "quit" -> quit(player(a[1]));
            case "op", "deop" -> {
                player(a[1]).setOp(a[0].equalsIgnoreCase("op"));
                server.print("[op] " + a[1] + " op=" + player(a[1]).isOp());
            }
            case "perm" -> {
                PlayerImpl p = player(a[1]);
                if (a[3].equalsIgnoreCase("unset")) {
                    p.permissions.remove(a[2]);
                } else {
                    p.permissions.put(a[2], Boolean.parseBoolean(a[3]));
                }
                server.print("[perm] " + p.getName() + " " + a[2] + " -> " + p.hasPermission(a[2]));
            }
            case "as" -> command(player(a[1]), rest);
            case "tab" -> {
                CommandSender sender = a[1].equalsIgnoreCase("console") ? server.consoleSender : player(a[1]);
                String text = line.substring(line.indexOf('/') < 0 ? line.length() : line.indexOf('/'));
                if (text.isEmpty()) {
                    text = rest;
                }
                server.print("[tab] " + String.join(", ", server.plugins.tabComplete(sender, text)));
            }
            case "chat" -> chat(player(a[1]), rest);
            case "click" -> click(player(a[1]), Integer.parseInt(a[2]),
                    a.length > 3 ? ClickType.valueOf(a[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            case "drag" -> drag(player(a[1]), Arrays.stream(a, 2, a.length).mapToInt(Integer::parseInt).toArray());
            case "close" -> player(a[1]).closeInventory();
            case "move" -> move(player(a[1]), at(player(a[1]), a, 2));
            case "tp" -> player(a[1]).teleport(at(player(a[1]), a, 2), PlayerTeleportEvent.TeleportCause.COMMAND);
            case "damage" -> damage(player(a[1]), Double.parseDouble(a[2]),
                    a.length > 4 && a[3].equalsIgnoreCase("by") ? player(a[4]) : null, false);
            case "shoot" -> damage(player(a[2]), Double.parseDouble(a[3]), player(a[1]), true);
            case "death" -> death(player(a[1]), null);
            case "break" -> breakBlock(player(a[1]), server.world.getBlockAt(at(null, a, 2)));
            case "place" -> place(player(a[1]), server.world.getBlockAt(at(null, a, 2)), material(a[5]));
            case "drop" -> drop(player(a[1]), Integer.parseInt(a[2]));
            case "pickup" -> pickup(player(a[1]), new ItemStack(material(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "give" -> {
                PlayerImpl p = player(a[1]);
                p.getInventory().addItem(new ItemStack(material(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1));
                inventory(p);
            }
            case "food" -> food(player(a[1]), Integer.parseInt(a[2]));
            case "gamemode" -> {
                player(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
                info(player(a[1]));
            }
            case "heal" -> {
                PlayerImpl p = player(a[1]);
                p.setHealth(p.getMaxHealth());
                p.setFoodLevel(20);
                info(p);
            }
            case "setblock" -> {
                server.world.getBlockAt(at(null, a, 1)).setBlockData(server.createBlockData(a[4]));
                server.print("[block] " + server.world.getBlockAt(at(null, a, 1)).getBlockData().getAsString());
            }
            case "getblock" -> server.print("[block] " + server.world.getBlockAt(at(null, a, 1)).getBlockData().getAsString());
            case "inv" -> inventory(player(a[1]));
            case "menu" -> menu(player(a[1]));
            case "info" -> info(player(a[1]));
            case "players" -> server.print("[players] " + String.join(", ", server.online.values().stream().map(PlayerImpl::getName).toList()));
            default -> server.print("Unknown console line; type help");
        }
    }

    PlayerImpl join(String name, boolean op) {
        if (server.player(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        PlayerImpl player = server.known.get(PlayerImpl.idOf(name));
        if (player == null) {
            player = new PlayerImpl(server, name);
            server.known.put(player.getUniqueId(), player);
            server.remember(name);
        }
        // Unlike a real server, no login event or PlayerJoinEvent is fired, so a plug-in's join
        // handlers never run for a console join.
        player.online = true;
        player.setOp(op || player.isOp());
        server.online.put(name.toLowerCase(Locale.ROOT), player);
        server.print("[join] " + name + " (" + player.getUniqueId() + ")" + (player.isOp() ? " op" : ""));
        return player;
    }

    private void quit(PlayerImpl player) {
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
        server.plugins.callEvent(event);
        player.online = false;
        server.online.remove(player.getName().toLowerCase(Locale.ROOT));
        server.print("[quit] " + player.getName());
    }

    private void command(PlayerImpl player, String text) {
        String message = text.startsWith("/") ? text : "/" + text;
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        server.plugins.callEvent(event);
        if (event.isCancelled()) {
            server.print("[command cancelled] " + message);
            return;
        }
        server.dispatchCommand(player, event.getMessage().substring(1));
    }

    private void chat(PlayerImpl player, String text) {
        Set<Player> recipients = new HashSet<>(server.getOnlinePlayers());
        // As on a real server, the chat event is fired off the main thread. Here, though, the
        // console thread then waits in join until every handler has returned, so a slow handler
        // holds up every later console line.
        CompletableFuture<AsyncPlayerChatEvent> future = CompletableFuture.supplyAsync(() -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text, recipients);
            server.plugins.callEvent(event);
            return event;
        });
        AsyncPlayerChatEvent event = future.join();
        if (event.isCancelled()) {
            server.print("[chat cancelled] " + player.getName());
            return;
        }
        server.print("[chat] " + StandInServer.strip(String.format(event.getFormat(), player.getDisplayName(), event.getMessage())));
    }

    private void click(PlayerImpl player, int rawSlot, ClickType click) {
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, slotType(view, rawSlot), rawSlot, click, action(view, rawSlot, click, player));
        server.plugins.callEvent(event);
        if (event.isCancelled()) {
            server.print("[click " + player.getName() + "] slot " + rawSlot + " " + click + ": cancelled");
        } else if (player.getOpenInventory().getTopInventory() == view.getTopInventory()) {
            ItemStack slot = view.getItem(rawSlot);
            ItemStack cursor = player.getItemOnCursor();
            if (click.isShiftClick() && slot != null) {
                Inventory other = rawSlot < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
                Map<Integer, ItemStack> left = other.addItem(slot.clone());
                view.setItem(rawSlot, left.isEmpty() ? null : left.get(0));
            } else if (click != ClickType.SHIFT_LEFT && click != ClickType.SHIFT_RIGHT) {
                view.setItem(rawSlot, cursor);
                player.setItemOnCursor(slot);
            }
            server.print("[click " + player.getName() + "] slot " + rawSlot + " " + click + ": done, cursor "
                    + itemText(player.getItemOnCursor()));
        } else {
            server.print("[click " + player.getName() + "] slot " + rawSlot + " " + click + ": view changed");
        }
    }

    private static InventoryType.SlotType slotType(InventoryView view, int rawSlot) {
        if (rawSlot < 0) {
            return InventoryType.SlotType.OUTSIDE;
        }
        // Only CONTAINER, QUICKBAR and OUTSIDE come out of this method, while a real server also
        // reports RESULT, ARMOR, CRAFTING and FUEL slots.
        return rawSlot < view.getTopInventory().getSize() ? InventoryType.SlotType.CONTAINER
                : view.convertSlot(rawSlot) < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    private static InventoryAction action(InventoryView view, int rawSlot, ClickType click, Player player) {
        ItemStack slot = rawSlot < 0 ? null : view.getItem(rawSlot);
        ItemStack cursor = player.getItemOnCursor();
        if (click.isShiftClick()) {
            return slot == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        }
        if (slot == null) {
            return cursor == null ? InventoryAction.NOTHING : InventoryAction.PLACE_ALL;
        }
        return cursor == null ? InventoryAction.PICKUP_ALL : InventoryAction.SWAP_WITH_CURSOR;
    }

    private void drag(PlayerImpl player, int[] rawSlots) {
        InventoryView view = player.getOpenInventory();
        ItemStack cursor = player.getItemOnCursor();
        if (cursor == null) {
            server.print("[drag " + player.getName() + "] nothing on the cursor");
            return;
        }
        Map<Integer, ItemStack> slots = new HashMap<>();
        // The split is always even, as in a left drag, and the event's right flag is false. Each
        // target slot is overwritten, while a real server tops up a slot that already holds
        // matching items.
        int each = Math.max(1, cursor.getAmount() / rawSlots.length);
        for (int slot : rawSlots) {
            ItemStack put = cursor.clone();
            put.setAmount(each);
            slots.put(slot, put);
        }
        ItemStack left = cursor.clone();
        left.setAmount(Math.max(0, cursor.getAmount() - each * rawSlots.length));
        InventoryDragEvent event = new InventoryDragEvent(view, left.getAmount() == 0 ? null : left, cursor, false, slots);
        server.plugins.callEvent(event);
        if (event.isCancelled()) {
            server.print("[drag " + player.getName() + "] cancelled");
            return;
        }
        slots.forEach(view::setItem);
        player.setItemOnCursor(left.getAmount() == 0 ? null : left);
        server.print("[drag " + player.getName() + "] done, cursor " + itemText(player.getItemOnCursor()));
    }

    private void move(PlayerImpl player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to);
        server.plugins.callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            server.print("[move " + player.getName() + "] cancelled, at " + describe(player.getLocation()));
            return;
        }
        player.setLocation(event.getTo());
        server.print("[move " + player.getName() + "] at " + describe(player.getLocation()));
    }

    private void damage(PlayerImpl victim, double amount, PlayerImpl attacker, boolean projectile) {
        if (victim.isInvulnerable() || victim.getGameMode() == GameMode.CREATIVE || victim.getGameMode() == GameMode.SPECTATOR) {
            server.print("[damage " + victim.getName() + "] no effect (invulnerable or " + victim.getGameMode() + ")");
            return;
        }
        EntityDamageEvent event;
        if (attacker == null) {
            event = new EntityDamageEvent(victim, EntityDamageEvent.DamageCause.CUSTOM, amount);
        } else {
            Entity damager = projectile ? new ArrowImpl(attacker.getLocation(), attacker) : attacker;
            event = new EntityDamageByEntityEvent(damager, victim,
                    projectile ? EntityDamageEvent.DamageCause.PROJECTILE : EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        }
        server.plugins.callEvent(event);
        if (event.isCancelled()) {
            server.print("[damage " + victim.getName() + "] cancelled, health " + victim.getHealth());
            return;
        }
        double health = victim.getHealth() - event.getFinalDamage();
        if (health > 0) {
            victim.setHealth(Math.min(health, victim.getMaxHealth()));
            server.print("[damage " + victim.getName() + "] health " + victim.getHealth());
        } else {
            death(victim, attacker);
        }
    }

    private void death(PlayerImpl player, PlayerImpl killer) {
        player.setHealth(0);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) {
                drops.add(item.clone());
            }
        }
        String message = player.getName() + (killer == null ? " died" : " was slain by " + killer.getName());
        // Bukkit's default dropped experience is seven per level, capped at 100. Here it is seven
        // per level with no cap.
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, player.getLevel() * 7, message);
        server.plugins.callEvent(event);
        if (!event.getKeepInventory()) {
            // Only the inventory is cleared; level and experience stay. A real server resets them
            // unless the event asks to keep the level.
            player.getInventory().clear();
        }
        server.print("[death] " + StandInServer.strip(event.getDeathMessage()) + "; drops " + event.getDrops().stream().map(Console::itemText).toList()
                + ", exp " + event.getDroppedExp() + ", keep inventory " + event.getKeepInventory());
        // Respawn happens at once here, with no PlayerRespawnEvent, whereas a real server waits
        // for the client and fires that event.
        if (player.getHealth() <= 0) {
            player.setHealth(player.getMaxHealth());
            player.setFoodLevel(20);
            player.setFireTicks(0);
            new ArrayList<>(player.getActivePotionEffects()).forEach(e -> player.removePotionEffect(e.getType()));
            player.setLocation(server.world.getSpawnLocation());
            server.print("[respawn] " + player.getName() + " at " + describe(player.getLocation()));
        }
    }

    private void breakBlock(PlayerImpl player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.plugins.callEvent(event);
        if (event.isCancelled()) {
            server.print("[break " + player.getName() + "] cancelled, still " + block.getType());
            return;
        }
        block.setType(Material.AIR);
        server.print("[break " + player.getName() + "] now " + block.getType());
    }

    private void place(PlayerImpl player, Block block, Material material) {
        ItemStack hand = new ItemStack(material);
        // The replaced block state and the hand slot are passed as null. A handler that asks the
        // event for either gets null, unlike on a real server.
        BlockPlaceEvent event = new BlockPlaceEvent(block, null, block, hand, player, true, null);
        Material before = block.getType();
        block.setType(material);
        server.plugins.callEvent(event);
        if (event.isCancelled() || !event.canBuild()) {
            block.setType(before);
            server.print("[place " + player.getName() + "] cancelled, still " + block.getType());
            return;
        }
        server.print("[place " + player.getName() + "] now " + block.getType());
    }

    private void drop(PlayerImpl player, int slot) {
        ItemStack item = player.getInventory().getItem(slot);
        if (item == null) {
            server.print("[drop " + player.getName() + "] slot " + slot + " is empty");
            return;
        }
        ItemImpl entity = new ItemImpl(player.getLocation());
        PlayerDropItemEvent event = new PlayerDropItemEvent(player, entity);
        server.plugins.callEvent(event);
        if (event.isCancelled()) {
            server.print("[drop " + player.getName() + "] cancelled, kept " + itemText(item));
            return;
        }
        player.getInventory().setItem(slot, null);
        server.print("[drop " + player.getName() + "] dropped " + itemText(item));
    }

    private void pickup(PlayerImpl player, ItemStack item) {
        ItemImpl entity = new ItemImpl(player.getLocation());
        // The remaining count is always 0, as though the whole stack fits. On a real server it is
        // the number of items that would stay on the ground.
        EntityPickupItemEvent event = new EntityPickupItemEvent(player, entity, 0);
        server.plugins.callEvent(event);
        if (event.isCancelled()) {
            server.print("[pickup " + player.getName() + "] cancelled");
            return;
        }
        player.getInventory().addItem(item);
        server.print("[pickup " + player.getName() + "] picked up " + itemText(item));
    }

    private void food(PlayerImpl player, int level) {
        FoodLevelChangeEvent event = new FoodLevelChangeEvent(player, level);
        server.plugins.callEvent(event);
        if (event.isCancelled()) {
            server.print("[food " + player.getName() + "] cancelled, food " + player.getFoodLevel());
            return;
        }
        player.setFoodLevel(event.getFoodLevel());
        server.print("[food " + player.getName() + "] food " + player.getFoodLevel());
    }

    private void inventory(PlayerImpl player) {
        StringBuilder text = new StringBuilder("[inv " + player.getName() + "]");
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) {
                text.append("\n  ").append(i).append(": ").append(itemText(contents[i]));
            }
        }
        if (player.getItemOnCursor() != null) {
            text.append("\n  cursor: ").append(itemText(player.getItemOnCursor()));
        }
        server.print(text.toString());
    }

    private void menu(PlayerImpl player) {
        Inventory top = player.openTop();
        if (top == null) {
            server.print("[menu " + player.getName() + "] none open");
            return;
        }
        StringBuilder text = new StringBuilder("[menu " + player.getName() + "] \"" + StandInServer.strip(((InventoryImpl) top).title)
                + "\" size " + top.getSize());
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item != null) {
                text.append("\n  ").append(i).append(": ").append(itemText(item));
            }
        }
        server.print(text.toString());
    }

    private void info(PlayerImpl p) {
        server.print(String.format(Locale.ROOT, "[info %s] %s yaw %.1f pitch %.1f | health %.1f/%.1f | food %d sat %.1f | %s | level %d exp %.2f | fire %d | effects %s | invulnerable %s | op %s | menu %s",
                p.getName(), describe(p.getLocation()), p.getLocation().getYaw(), p.getLocation().getPitch(), p.getHealth(),
                p.getMaxHealth(), p.getFoodLevel(), p.getSaturation(), p.getGameMode(), p.getLevel(), p.getExp(), p.getFireTicks(),
                p.getActivePotionEffects().stream().map(e -> e.getType() + ":" + e.getAmplifier()).toList(), p.isInvulnerable(), p.isOp(),
                p.openTop() == null ? "none" : "\"" + StandInServer.strip(((InventoryImpl) p.openTop()).title) + "\""));
    }
}
