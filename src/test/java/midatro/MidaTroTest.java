/*
 * Runs MidaTro.main end to end and checks what it prints and which files it leaves. executa writes
 * the config file, or leaves it absent for null, and captures System.out while main runs. The
 * backup test expects exactly one 7z archive in /home/wd/escola that unpacks to a dump with the
 * rows 'Ana' and 'Carla', and no temporary files left in /tmp. The error test changes one config
 * line or the servidorBackup property to reach each failure message.
 */
package midatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;

// Runs MidaTro.main on the database, the SSH user 'wd' and the local SSH server that .ci/run makes
public class MidaTroTest {
    // Under Maven the program sits in target/classes/, so it reads target/inc/config.inc.php
    private static final File CONFIG = new File("target/inc/config.inc.php");
    /**
     * Each error case changes exactly one line of this valid config.
     */
    private static final String CONFIG_OK = "define('MY_USER', 'diario', true);\n"
            + "define('MY_PASS', 'secret', true);\n"
            + "define('MY_DB', 'midatro', true);\n"
            + "define('MY_HOST', '127.0.0.1', true);\n"
            + "define('MY_PORT', '3306', true);\n"
            + "$DB2_DB = 'escola';\n";

    @Before
    public void servidorLocal() {
        // The error test leaves servidorBackup at servidor.invalid, so it must be reset before
        // every test.
        System.setProperty("servidorBackup", "127.0.0.1");
    }

    @Test
    public void backupEnviaDumpCompactadoAoServidor() throws Exception {
        File destino = new File("/home/wd/escola");
        // The directory is emptied so that the count of 1 below sees only this run's upload.
        // listFiles gives null when the directory does not exist.
        File[] antigos = destino.listFiles();
        if (antigos != null)
            for (File a : antigos)
                a.delete();

        String saida = executa(CONFIG_OK);
        assertTrue(saida, saida.contains("Fim do Backup"));
        File[] enviados = destino.listFiles();
        assertEquals(1, enviados.length);
        // The name must be four digits, then four dash-separated pairs of digits, then .sql.7z.
        assertTrue(enviados[0].getName(), enviados[0].getName().matches("wd-escola-\\d{4}(-\\d\\d){4}\\.sql\\.7z"));
        // With x -so, 7zr writes the extracted file to standard output instead of to disk.
        Process p = new ProcessBuilder("7zr", "x", "-so", enviados[0].getPath()).start();
        String dump = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(dump, dump.contains("'Ana'") && dump.contains("'Carla'"));
        assertFalse(new File("/tmp/wd-escola.sql").exists());
        assertFalse(new File("/tmp", enviados[0].getName()).exists());
    }

    @Test
    public void errosVerificadosImprimemMotivoEParam() throws Exception {
        assertErro(executa(null), "Arquivo de configuração não encontrado");
        assertErro(executa(CONFIG_OK.replace("define('MY_HOST', '127.0.0.1', true);\n", "")), "Problema ao recuperar dados");
        assertErro(executa(CONFIG_OK.replace("'secret'", "'errada'")), "Erro ao efetuar backup");
        // .ci/run trusts the server's key under the name 127.0.0.1 only: under localhost it is unknown
        System.setProperty("servidorBackup", "localhost");
        assertErro(executa(CONFIG_OK), "Erro ao efetuar upload");
        System.setProperty("servidorBackup", "servidor.invalid");
        // A name under the reserved .invalid domain cannot resolve, so the connection fails.
        assertErro(executa(CONFIG_OK), "Erro de comunicação com o servidor");
    }

    private static void assertErro(String saida, String motivo) {
        String erro = "Erro na execução do backup... avise o administrador:\n" + motivo;
        assertTrue(saida, saida.contains(erro));
        // The first and last index are equal only when the error header is printed once.
        assertEquals(saida, saida.indexOf("Erro na execução"), saida.lastIndexOf("Erro na execução"));
        assertFalse(saida, saida.contains("Fim do Backup"));
    }

    private static String executa(String config) throws Exception {
        // The file is deleted first so that a null config really leaves it missing.
        CONFIG.delete();
        if (config != null) {
            CONFIG.getParentFile().mkdirs();
            Files.writeString(CONFIG.toPath(), config);
        }
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // The stream is written as UTF-8 to match the decoding in the return, which keeps the
        // accented messages intact.
        System.setOut(new PrintStream(saida, true, StandardCharsets.UTF_8));
        try {
            MidaTro.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        return saida.toString(StandardCharsets.UTF_8);
    }
}
