/*
 * Backs up a MySQL database to a remote host over SSH. main finds a PHP config file relative to
 * the running jar. It checks through the shell that sshpass and p7zip are installed and that the
 * backup server answers a ping, then reads the database credentials from the config lines. It
 * dumps the database to /tmp, compresses the dump with 7zr into a timestamped archive, copies it
 * with scp and deletes both local files. A nonzero exit code from comando aborts the run, except
 * for the remote mkdir and the rm calls.
 */
package midatro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MidaTro {
    public static void main(String[] args) {
		String usuario = "";
        String senha = "";
		String db = "";
		String host = "";
        String port = "";
        String db2 = "";
        // Can be overridden with -DservidorBackup=host; otherwise the default address is used.
        String servidorBackup = System.getProperty("servidorBackup", "192.168.6.163");
        // Remote path relative to the SSH user's home; the db2 value is appended later, e.g.
        // ~/escola.
        String diretorioBackup = "~";

		// Minute resolution, so two runs in the same minute produce the same archive name.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        String horario = df.format(new Date());
		String arquivoSQL = "";
		String arquivo7z = "";
        String usuarioSSH = "wd";
		// Reaches sshpass only through the SSHPASS environment variable, never on the command
		// line.
		String senhaSSH = "SSH_PASSWORD_PLACEHOLDER";

		// For a jar at /srv/x/extra/MidaTro.jar this yields /srv/x/extra/../inc/config.inc.php.
		String arquivoConfig = MidaTro.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		arquivoConfig = arquivoConfig.replaceAll("MidaTro.jar", "");
		arquivoConfig = arquivoConfig + "../inc/config.inc.php";
		File f = new File(arquivoConfig);
		try {
			if (!f.getAbsoluteFile().exists()) {
				throw new Exception("Arquivo de configuração não encontrado. Este script precisa estar na pasta 'extra' do servidor do WebDiario!");
            }	
		} catch (Exception e) {
			System.out.println("Erro na execução do backup... avise o administrador:");
            System.out.println(e.getMessage());
			return;
		}

		try {
			// grep exits with 1 when nothing matches, so a positive code means the package is not
			// listed.
			if (comando("dpkg --get-selections | grep sshpass") > 0)
				throw new Exception("Pacote 'sshpass' não está instalado, favor instalar com o comando sudo apt-get install sshpass");
			if (comando("dpkg --get-selections | grep p7zip") > 0)
				throw new Exception("Pacote 'p7zip' não está instalado, favor instalar com o comando sudo apt-get install p7zip");
			// One ICMP packet; no reply gives a nonzero exit code.
			if (comando("ping -c 1 " + servidorBackup)> 0)
                throw new Exception("Erro de comunicação com o servidor: verifique o acesso à Internet e à VPN");

            List<String> dados = readFile(f.getAbsolutePath());

			// Extrai os dados de acesso ao banco das linhas do arquivo de configuração
			for (String d : dados) {
				// else-if order matters: a line containing MY_USER is never tested for the later
				// keys, and a later matching line overwrites an earlier value. A matching line
				// without a comma throws and is handled by the catch below.
				if (d.contains("MY_USER"))
					usuario = d.split(",")[1];
				else if (d.contains("MY_PASS"))
					senha = d.split(",")[1].trim();
				else if (d.contains("MY_DB"))
					db = d.split(",")[1];
				else if (d.contains("MY_HOST"))
					host = d.split(",")[1];
				else if (d.contains("MY_PORT"))
					port = d.split(",")[1];
				else if (d.contains("DB2_DB"))
					db2 = d.split("=")[1].replaceAll("'", "").replaceAll(" ", "").replaceAll(";", "");
			}

			// db itself is not checked, so an empty MY_DB still reaches mysqldump.
			if (usuario.equals("") || senha.equals("") || host.equals("") || port.equals("") || db2.equals("")) {
				throw new Exception("Problema ao recuperar dados do arquivo de configuração: complete o arquivo de configuração inc/config.inc.php");
            }
			
            arquivoSQL = "/tmp/wd-" + db2 + ".sql";
			arquivo7z = "/tmp/wd-" + db2 + "-" + horario + ".sql.7z";
				
            System.out.println("WebDiario: Iniciando Backup Online...");
            System.out.println("    ...Efetuando backup do banco de dados...");
			String bdCommand = "mysqldump --host " + host + " --port " + port + " -u" + usuario + " ";
			// A password written as two single quotes means an empty password, so -p is left out.
			if (!senha.contains("''"))
				bdCommand += "-p" + senha;
			bdCommand += db + " > " + arquivoSQL;
			if (comando(bdCommand)> 0)
				throw new Exception("Erro ao efetuar backup, confira os dados do arquivo inc/config.inc.php");

			System.out.println("    ...Compactando backup...");
			if (comando("7zr a " + arquivo7z + " " + arquivoSQL + " > /dev/null")> 0)
                throw new Exception("Erro ao compactar arquivo de backup");

			diretorioBackup += "/" + db2;
            System.out.println("    ...Criando diretório de backup...");
            // The exit status is ignored, so an already existing directory does not stop the
            // upload. With StrictHostKeyChecking=yes, the host key must already be known.
            comando("sshpass -e ssh -o StrictHostKeyChecking=yes " + usuarioSSH + "@" + servidorBackup + " 'mkdir " + diretorioBackup + "'", senhaSSH);
			
            System.out.println("    ...Efetuando upload, aguarde...");
            if (comando("sshpass -e scp -o StrictHostKeyChecking=yes " + arquivo7z + " " + usuarioSSH + "@" + servidorBackup + ":" + diretorioBackup, senhaSSH)> 0)
                throw new Exception("Erro ao efetuar upload, verifique o acesso à Internet e à VPN");
		
            System.out.println("    ...Limpando cache...");
			comando("rm " + arquivoSQL);
			comando("rm " + arquivo7z);

			System.out.println("Fim do Backup " + horario + "!");
	    } catch (Exception ex) {
            System.out.println("Erro na execução do backup... avise o administrador:");
            System.out.println(ex.getMessage());
			// Removes whichever temporary files were created before the failure.
			new File(arquivoSQL).delete();
			new File(arquivo7z).delete();
		}
	}

    // Executa qualquer comando no terminal; a senha SSH, se houver, vai ao sshpass -e pela variável SSHPASS
    private static int comando(String c, String... senhaSSH) throws Exception {
        try {
            // Runs through sh -c so that pipes, redirection and quoting in c work.
            String[] comandos = {"/bin/sh", "-c", c};
            ProcessBuilder pb = new ProcessBuilder(comandos);
            // Zero or more values may be passed; each one overwrites SSHPASS, so the last one
            // wins.
            for (String s : senhaSSH)
                pb.environment().put("SSHPASS", s);
            Process p = pb.start();
            // Blocks until the command finishes and returns its exit code.
            return p.waitFor();
        } catch (Exception e) {
            throw e;
        }
    }
    
    // Lê todo o arquivo texto e retorna ele em uma lista de Strings
    private static List<String> readFile(String fileName) throws IOException {
        // The reader is closed in finally even if a read fails.
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        List<String> dados = new ArrayList<>();
        try {
            String line = br.readLine();
            while (line != null) {   
                dados.add(line);
                line = br.readLine();
            }
            return dados;
        } finally {
            br.close();
        }
    }
}
