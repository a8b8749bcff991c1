/*
 * Implements the /braderia command with the status, test and reload subcommands; onCommand picks
 * the handler from the first argument, and onTabComplete offers the same three names. Each
 * subcommand reads its state from the plugin: the HTTP client, which is null when no api-key is
 * set, plus the license, online count and runtime flags. The test subcommand does its network call
 * in a one-off async task and reports back to the sender from there.
 */
package gg.braderia.paper;

import gg.braderia.common.BraderiaHttpClient;
import gg.braderia.common.dto.LicenseInfo;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/**
 * {@code /braderia status|test|reload}. A server can run with no api-key; these
 * subcommands show the current state, check the connection and re-read the
 * config.
 */
final class BraderiaCommand implements TabExecutor {

    private static final List<String> SUBCOMMANDS = List.of("status", "test", "reload");

    private final BraderiaPlugin plugin;

    BraderiaCommand(BraderiaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the command falls back to status, and matching ignores case, so
        // "/braderia TEST" runs test.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase();
        switch (sub) {
            case "status" -> status(sender);
            case "test" -> test(sender);
            case "reload" -> plugin.reload(sender);
            // Unknown subcommands get a usage line built from the alias actually typed.
            default -> sender.sendMessage("[Braderia] Usage: /" + label + " <status|test|reload>");
        }
        // Returning true in every case stops Bukkit from also printing its own usage message.
        return true;
    }

    private void status(CommandSender sender) {
        BraderiaHttpClient client = plugin.client();
        // A null client means no api-key is configured; the later lines still print.
        sender.sendMessage("[Braderia] " + (client == null ? "idle — no api-key configured." : "active."));
        sender.sendMessage("  api-base: " + plugin.apiBase());
        sender.sendMessage("  plan: " + plugin.license().plan()
                + (plugin.license().isPremium() ? " (custom events enabled)" : " (free)"));
        sender.sendMessage("  online: " + plugin.onlineCount());
        if (client != null) {
            long last = client.lastFlushEpochMs();
            // A value of 0 means no flush has happened yet. Otherwise the age is whole seconds by
            // integer division, so a flush 12,500 ms ago shows "12s ago".
            String lastFlush = last == 0 ? "—" : ((System.currentTimeMillis() - last) / 1000) + "s ago";
            sender.sendMessage("  queued: " + client.queuedRecords()
                    + "   dropped: " + client.droppedRecordCount()
                    + "   last flush: " + lastFlush);
        }
        sender.sendMessage("  runtime: " + (plugin.isFolia() ? "Folia" : "Paper/Spigot")
                + (plugin.placeholders() != null ? ", PlaceholderAPI" : ""));
    }

    /** One-shot connectivity check: fetches the license with the configured key. */
    private void test(CommandSender sender) {
        BraderiaHttpClient client = plugin.client();
        if (client == null) {
            sender.sendMessage("[Braderia] No api-key configured — nothing to test.");
            return;
        }
        sender.sendMessage("[Braderia] Testing connection…");
        // fetchLicense is a blocking HTTP call, so it runs off the server thread, and the result
        // message is sent from that task; a null result counts as failure.
        plugin.runAsyncOnce(() -> {
            LicenseInfo info = client.fetchLicense();
            sender.sendMessage(info != null
                    ? "[Braderia] OK — server key valid, plan=" + info.plan() + "."
                    : "[Braderia] FAILED — could not verify the key against " + plugin.apiBase() + ".");
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            // Filters by prefix, ignoring case: "re" yields [reload], and an empty first argument
            // yields all three.
            return SUBCOMMANDS.stream().filter(s -> s.startsWith(prefix)).toList();
        }
        // Only the first argument has completions.
        return List.of();
    }
}
