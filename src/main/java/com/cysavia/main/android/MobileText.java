/*
 * Translates the launcher's fixed Portuguese interface strings into English or Spanish and
 * normalizes language codes. A single table maps each Portuguese sentence to an array holding the
 * English text and then the Spanish text. get looks up the exact source string and picks the array
 * slot that matches a shared static locale. setLocale and folder both pass their input through
 * canonical, so any language value becomes one of "pt", "en" or "es" before it is used. The locale
 * starts as "pt", so get returns its input unchanged until setLocale selects another language.
 */
package com.cysavia.main.android;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static members and cannot be instantiated, so the table and the current locale are
 * shared by every caller in the process.
 */
final class MobileText {
    /**
     * Lookup table keyed by the exact Portuguese text, with index 0 holding English and index 1
     * holding Spanish. HashMap matching uses equals, so a key matches only if case, spacing,
     * accents and punctuation are identical. That includes the single "…" character and the double
     * space in "JOGAR  ›". The double-brace block fills an anonymous HashMap subclass once, and
     * the unmodifiableMap wrapper then makes any later put or remove on TEXT throw
     * UnsupportedOperationException. A new entry needs both translations in that order, because
     * get reads index 1 without checking the array length.
     */
    private static final Map<String, String[]> TEXT = Collections.unmodifiableMap(new HashMap<String, String[]>() {{
        // The key is the same Portuguese string the caller displays, so Portuguese needs no
        // separate entry and is served by returning the key itself.
        put("SEU MUNDO. SUA LENDA.", new String[]{"YOUR WORLD. YOUR LEGEND.", "TU MUNDO. TU LEYENDA."});
        put("Comunidade", new String[]{"Community", "Comunidad"});
        put("Configurações", new String[]{"Settings", "Ajustes"});
        put("Verificando atualização…", new String[]{"Checking for updates…", "Buscando actualizaciones…"});
        put("Preparando o CYSAVIA para você.", new String[]{"Getting CYSAVIA ready for you.", "Preparando CYSAVIA para ti."});
        put("Verificar", new String[]{"Check", "Comprobar"});
        put("Reparar", new String[]{"Repair", "Reparar"});
        put("JOGAR  ›", new String[]{"PLAY  ›", "JUGAR  ›"});
        put("Instalar", new String[]{"Install", "Instalar"});
        put("Atualizar", new String[]{"Update", "Actualizar"});
        put("Não foi possível continuar", new String[]{"Unable to continue", "No se pudo continuar"});
        put("Tente novamente. Se o problema continuar, procure o suporte.", new String[]{"Try again. If the problem continues, contact support.", "Inténtalo de nuevo. Si el problema continúa, contacta con soporte."});
        put("Sua partida continua aberta", new String[]{"Your game is still running", "Tu partida sigue abierta"});
        put("Toque em Jogar para voltar. Os arquivos serão atualizados depois que a partida for encerrada.", new String[]{"Tap Play to return. Files will be updated after your game ends.", "Pulsa Jugar para volver. Los archivos se actualizarán cuando cierres la partida."});
        put("Falha ao iniciar o atualizador. Reinstale o pacote oficial.", new String[]{"Unable to start the updater. Reinstall the official package.", "No se pudo iniciar el actualizador. Reinstala el paquete oficial."});
        put("Conectando ao servidor do CYSAVIA.", new String[]{"Connecting to the CYSAVIA server.", "Conectando con el servidor de CYSAVIA."});
        put("Volte à partida aberta para continuar jogando.", new String[]{"Return to your open game to continue playing.", "Vuelve a la partida abierta para seguir jugando."});
        // Keys that begin with a space are fragments meant to follow a number. The space is part
        // of the key, so a lookup succeeds only if the caller passes the fragment with its leading
        // space and without the number. The translated values keep the same leading space, so
        // concatenating the number with the result spaces correctly in every language.
        put(" MB • somente arquivos necessários", new String[]{" MB • only required files", " MB • solo archivos necesarios"});
        put(" arquivos", new String[]{" files", " archivos"});
        put("Tudo pronto para jogar", new String[]{"Ready to play", "Todo listo para jugar"});
        put("Nova atualização disponível", new String[]{"New update available", "Nueva actualización disponible"});
        put(" arquivos preparados. Os demais foram mantidos. Boa aventura!", new String[]{" files prepared. Other files were kept. Enjoy your adventure!", " archivos preparados. Los demás se conservaron. ¡Disfruta la aventura!"});
        put("Arquivos conferidos com a última atualização salva.", new String[]{"Files checked against the latest saved update.", "Archivos comprobados con la última actualización guardada."});
        put("Todos os arquivos estão atualizados. Boa aventura!", new String[]{"All files are up to date. Enjoy your adventure!", "Todos los archivos están actualizados. ¡Disfruta la aventura!"});
        // The trailing space is stored in the key and in both values, so text appended after the
        // translated result stays separated in each language.
        put("Versão ", new String[]{"Version ", "Versión "});
        put(" MB. Atualize para entrar no jogo.", new String[]{" MB. Update to enter the game.", " MB. Actualiza para entrar al juego."});
        put("Baixando atualização…", new String[]{"Downloading update…", "Descargando actualización…"});
        put("Mantenha o launcher aberto até concluir.", new String[]{"Keep the launcher open until complete.", "Mantén el launcher abierto hasta finalizar."});
        put("Verificando o pacote…", new String[]{"Verifying package…", "Verificando paquete…"});
        put("Atualização pronta para instalar", new String[]{"Update ready to install", "Actualización lista para instalar"});
        put("Toque em Instalar e confirme no Android. Depois, abra o CYSAVIA novamente.", new String[]{"Tap Install and confirm in Android. Then open CYSAVIA again.", "Pulsa Instalar y confirma en Android. Después abre CYSAVIA de nuevo."});
        put("Permitir atualização do CYSAVIA", new String[]{"Allow CYSAVIA updates", "Permitir actualizaciones de CYSAVIA"});
        put("No próximo painel do Android, permita que o CYSAVIA instale suas atualizações. Depois volte e toque em Instalar.", new String[]{"On the next Android screen, allow CYSAVIA to install its updates. Then return and tap Install.", "En la siguiente pantalla de Android, permite que CYSAVIA instale sus actualizaciones. Después vuelve y pulsa Instalar."});
        put("Agora não", new String[]{"Not now", "Ahora no"});
        put("Abrir configuração", new String[]{"Open settings", "Abrir ajustes"});
        put("Abra as configurações do Android e permita instalar atualizações pelo CYSAVIA.", new String[]{"Open Android settings and allow CYSAVIA to install updates.", "Abre los ajustes de Android y permite que CYSAVIA instale actualizaciones."});
        put("Conferindo a atualização…", new String[]{"Verifying update…", "Verificando actualización…"});
        put("Não foi possível abrir o instalador do Android.", new String[]{"Unable to open the Android installer.", "No se pudo abrir el instalador de Android."});
        put("Reparar arquivos do jogo", new String[]{"Repair game files", "Reparar archivos del juego"});
        put("O CYSAVIA vai conferir seus arquivos e baixar somente os que estiverem faltando ou danificados. Sua conta e configurações serão mantidas.", new String[]{"CYSAVIA will check your files and download only those missing or damaged. Your account and settings will be kept.", "CYSAVIA comprobará tus archivos y descargará solo los que falten o estén dañados. Tu cuenta y ajustes se conservarán."});
        put("Cancelar", new String[]{"Cancel", "Cancelar"});
        put("Notícias", new String[]{"News", "Noticias"});
        put("Site CYSAVIA", new String[]{"CYSAVIA website", "Sitio de CYSAVIA"});
        put("Fórum", new String[]{"Forum", "Foro"});
        put("Loja", new String[]{"Shop", "Tienda"});
        put("Comunidade CYSAVIA", new String[]{"CYSAVIA community", "Comunidad CYSAVIA"});
        put("Nenhum navegador disponível neste celular.", new String[]{"No browser is available on this device.", "No hay un navegador disponible en este dispositivo."});
        put("Fechar", new String[]{"Close", "Cerrar"});
        put("Salvar login e senha neste celular", new String[]{"Save login and password on this device", "Guardar usuario y contraseña en este dispositivo"});
        put("Login", new String[]{"Login", "Usuario"});
        put("Senha", new String[]{"Password", "Contraseña"});
        put("Ao entrar no jogo, os campos estarão preenchidos. Você ainda confirma a conexão e, se habilitado, o código de autenticação.", new String[]{"The fields will be filled when you enter the game. You still confirm the connection and, if enabled, the authentication code.", "Los campos estarán completos al entrar al juego. Aún debes confirmar la conexión y, si está habilitado, el código de autenticación."});
        put("Configurações do launcher", new String[]{"Launcher settings", "Ajustes del launcher"});
        put("Salvar", new String[]{"Save", "Guardar"});
        put("Configurações salvas", new String[]{"Settings saved", "Ajustes guardados"});
        put("Não foi possível proteger as credenciais. Tente novamente.", new String[]{"Unable to protect your credentials. Try again.", "No se pudieron proteger tus credenciales. Inténtalo de nuevo."});
        put("Idioma", new String[]{"Language", "Idioma"});
        put("Idioma do jogo", new String[]{"Game language", "Idioma del juego"});
        put("Os arquivos deste idioma ainda não estão disponíveis. Atualize os dados do jogo para continuar.", new String[]{"Files for this language are not available yet. Update the game data to continue.", "Los archivos de este idioma aún no están disponibles. Actualiza los datos del juego para continuar."});
        put("Não foi possível salvar o idioma. Tente novamente.", new String[]{"Unable to save the language. Try again.", "No se pudo guardar el idioma. Inténtalo de nuevo."});
        put("Termos de uso do Voice", new String[]{"Voice terms of use", "Términos de uso de Voice"});
        put("Termos do RMT e saques", new String[]{"RMT and withdrawal terms", "Términos de RMT y retiros"});
        put("Termos indisponíveis", new String[]{"Terms unavailable", "Términos no disponibles"});
        put("Não foi possível carregar os documentos. Reinstale o pacote oficial para continuar.", new String[]{"Unable to load the documents. Reinstall the official package to continue.", "No se pudieron cargar los documentos. Reinstala el paquete oficial para continuar."});
        put("Sair", new String[]{"Exit", "Salir"});
        put("Leia até o final antes de instalar os dados e jogar. Este aceite não liga o microfone nem realiza operações RMT.", new String[]{"Read to the end before installing data and playing. Accepting does not enable your microphone or perform RMT transactions.", "Lee hasta el final antes de instalar los datos y jugar. Aceptar no activa el micrófono ni realiza operaciones RMT."});
        // This fragment ends with an open parenthesis and a space, so the caller must append the
        // rest of the text after translating. The lookup must use this prefix exactly as written.
        put("Li e aceito este termo (versão ", new String[]{"I have read and accept these terms (version ", "He leído y acepto estos términos (versión "});
        put("Não aceito / sair", new String[]{"Decline / exit", "No acepto / salir"});
        put("Continuar", new String[]{"Continue", "Continuar"});
        put("Concluir leitura", new String[]{"Finish reading", "Finalizar lectura"});
        put("Não foi possível salvar o aceite. Tente novamente.", new String[]{"Unable to save your acceptance. Try again.", "No se pudo guardar tu aceptación. Inténtalo de nuevo."});
        put("Documento inválido.", new String[]{"Invalid document.", "Documento no válido."});
        put("Documento incompleto.", new String[]{"Incomplete document.", "Documento incompleto."});
        put("Digite sua mensagem", new String[]{"Type your message", "Escribe tu mensaje"});
        put("Digite aqui", new String[]{"Type here", "Escribe aquí"});
        put("Personagem conectado", new String[]{"Character connected", "Personaje conectado"});
        put("Mantém sua sessão ao alternar entre aplicativos.", new String[]{"Keeps your session active when switching apps.", "Mantiene tu sesión al cambiar de aplicación."});
        put("CYSAVIA — personagem conectado", new String[]{"CYSAVIA — character connected", "CYSAVIA — personaje conectado"});
        put("Sua sessão continua. Toque para voltar ao jogo.", new String[]{"Your session continues. Tap to return to the game.", "Tu sesión continúa. Pulsa para volver al juego."});
        put("Encerrar jogo", new String[]{"End game", "Cerrar juego"});
        put("Verificando arquivos", new String[]{"Checking files", "Verificando archivos"});
        put("Baixando arquivos necessários", new String[]{"Downloading required files", "Descargando archivos necesarios"});
        put("Instalando arquivos do APK", new String[]{"Installing files from the APK", "Instalando archivos del APK"});
        put("Aplicando atualização", new String[]{"Applying update", "Aplicando actualización"});
        put("Falha ao salvar a configuração.", new String[]{"Unable to save settings.", "No se pudieron guardar los ajustes."});
        put("Use até 10 caracteres no login e na senha, sem acentos.", new String[]{"Use up to 10 characters for login and password, without accents.", "Usa hasta 10 caracteres para el usuario y la contraseña, sin acentos."});
        put("Não foi possível verificar os arquivos. Confira a conexão e tente novamente.", new String[]{"Unable to check files. Check your connection and try again.", "No se pudieron verificar los archivos. Comprueba la conexión e inténtalo de nuevo."});
        put("A versão de arquivos foi alterada sem uma nova atualização.", new String[]{"The file version changed without a new update.", "La versión de los archivos cambió sin una nueva actualización."});
        put("Não foi possível salvar a verificação dos arquivos.", new String[]{"Unable to save file verification.", "No se pudo guardar la verificación de archivos."});
        put("Atualize o aplicativo para receber estes arquivos do jogo.", new String[]{"Update the app to receive these game files.", "Actualiza la aplicación para recibir estos archivos del juego."});
        put("Tamanho de arquivo inválido no servidor.", new String[]{"Invalid file size on the server.", "Tamaño de archivo no válido en el servidor."});
        put("Manifesto de arquivos incompatível.", new String[]{"Incompatible file manifest.", "Manifiesto de archivos incompatible."});
        put("Versão de arquivos inválida.", new String[]{"Invalid file version.", "Versión de archivos no válida."});
        put("Quantidade de arquivos inválida.", new String[]{"Invalid file count.", "Cantidad de archivos no válida."});
        put("Arquivo inválido no manifesto.", new String[]{"Invalid file in manifest.", "Archivo no válido en el manifiesto."});
        put("Atualização de arquivos muito grande.", new String[]{"File update is too large.", "La actualización de archivos es demasiado grande."});
        put("A atualização não contém todos os arquivos necessários.", new String[]{"The update does not contain all required files.", "La actualización no contiene todos los archivos necesarios."});
        put("Assinatura dos arquivos inválida.", new String[]{"Invalid file signature.", "Firma de archivos no válida."});
        put("Manifesto de arquivos muito grande.", new String[]{"File manifest is too large.", "El manifiesto de archivos es demasiado grande."});
        put("Leia e aceite os termos antes de jogar.", new String[]{"Read and accept the terms before playing.", "Lee y acepta los términos antes de jugar."});
        put("Os arquivos ainda não foram verificados.", new String[]{"Files have not been verified yet.", "Los archivos aún no se han verificado."});
        put("Verificação interrompida.", new String[]{"Verification interrupted.", "Verificación interrumpida."});
        put("Verificação de arquivos não iniciada.", new String[]{"File verification has not started.", "La verificación de archivos no se ha iniciado."});
        put("Existe uma pasta no lugar de um arquivo do jogo.", new String[]{"A folder exists where a game file is expected.", "Hay una carpeta donde debería haber un archivo del juego."});
        put("Libere espaço no celular para instalar os arquivos e a cópia temporária do jogo.", new String[]{"Free up space on your device to install the files and temporary game copy.", "Libera espacio en el dispositivo para instalar los archivos y la copia temporal del juego."});
        put("Tamanho de arquivo inválido.", new String[]{"Invalid file size.", "Tamaño de archivo no válido."});
        put("Um arquivo chegou incompleto ou alterado. Tente novamente.", new String[]{"A file arrived incomplete or modified. Try again.", "Un archivo llegó incompleto o modificado. Inténtalo de nuevo."});
        put("Não foi possível iniciar a atualização dos arquivos.", new String[]{"Unable to start the file update.", "No se pudo iniciar la actualización de archivos."});
        put("Não foi possível conferir o arquivo preparado.", new String[]{"Unable to verify the prepared file.", "No se pudo verificar el archivo preparado."});
        put("Caminho de arquivo inválido.", new String[]{"Invalid file path.", "Ruta de archivo no válida."});
        put("Não foi possível preparar a pasta de arquivos.", new String[]{"Unable to prepare the file folder.", "No se pudo preparar la carpeta de archivos."});
        put("Atualização interrompida. Abra o launcher para continuar.", new String[]{"Update interrupted. Open the launcher to continue.", "Actualización interrumpida. Abre el launcher para continuar."});
        put("Arquivo ausente do instalador assinado.", new String[]{"File missing from the signed installer.", "Falta un archivo en el instalador firmado."});
        put("Não foi possível verificar a atualização. Confira a conexão e tente novamente.", new String[]{"Unable to check for updates. Check your connection and try again.", "No se pudo buscar la actualización. Comprueba la conexión e inténtalo de nuevo."});
        put("Não foi possível salvar a verificação.", new String[]{"Unable to save verification.", "No se pudo guardar la verificación."});
        put("Não foi possível substituir a atualização anterior.", new String[]{"Unable to replace the previous update.", "No se pudo reemplazar la actualización anterior."});
        put("Não foi possível preparar o download.", new String[]{"Unable to prepare the download.", "No se pudo preparar la descarga."});
        put("Libere espaço no celular para baixar a atualização.", new String[]{"Free up space on your device to download the update.", "Libera espacio en el dispositivo para descargar la actualización."});
        put("Tamanho da atualização inválido.", new String[]{"Invalid update size.", "Tamaño de actualización no válido."});
        put("A atualização chegou incompleta ou alterada. Tente novamente.", new String[]{"The update arrived incomplete or modified. Try again.", "La actualización llegó incompleta o modificada. Inténtalo de nuevo."});
        put("Não foi possível concluir o download.", new String[]{"Unable to complete the download.", "No se pudo completar la descarga."});
        put("Arquivo de atualização inválido.", new String[]{"Invalid update file.", "Archivo de actualización no válido."});
        put("Pacote incompatível com o jogo instalado.", new String[]{"Package incompatible with the installed game.", "Paquete incompatible con el juego instalado."});
        put("Esta atualização não é uma versão de distribuição do CYSAVIA.", new String[]{"This update is not a CYSAVIA distribution release.", "Esta actualización no es una versión de distribución de CYSAVIA."});
        put("O pacote não pertence à mesma instalação do CYSAVIA.", new String[]{"The package does not belong to the same CYSAVIA installation.", "El paquete no pertenece a la misma instalación de CYSAVIA."});
        put("Assinatura do aplicativo inválida.", new String[]{"Invalid app signature.", "Firma de aplicación no válida."});
        put("O servidor de atualização está indisponível.", new String[]{"The update server is unavailable.", "El servidor de actualizaciones no está disponible."});
        put("Resposta de atualização muito grande.", new String[]{"Update response is too large.", "La respuesta de actualización es demasiado grande."});
        put("Manifesto incompatível.", new String[]{"Incompatible manifest.", "Manifiesto incompatible."});
        put("Versão inválida.", new String[]{"Invalid version.", "Versión no válida."});
        put("Pacote de atualização inválido.", new String[]{"Invalid update package.", "Paquete de actualización no válido."});
        put("Endereço de atualização inválido.", new String[]{"Invalid update address.", "Dirección de actualización no válida."});
        put("Assinatura da atualização inválida.", new String[]{"Invalid update signature.", "Firma de actualización no válida."});
        put("Falha na captura de voz; ative o microfone novamente.", new String[]{"Voice capture failed; enable the microphone again.", "Falló la captura de voz; activa el micrófono de nuevo."});
        put("Falha na reproducao de voz; reative o canal.", new String[]{"Voice playback failed; enable the channel again.", "Falló la reproducción de voz; reactiva el canal."});
        // In Java source, "\\n" is a backslash followed by the letter n, not a line break. The key
        // and both values therefore contain those two characters, and a lookup only matches a
        // string containing the same two characters at that position.
        put("Não foi possível preparar o jogo.\\nFeche o aplicativo e tente novamente.", new String[]{"Unable to prepare the game.\\nClose the app and try again.", "No se pudo preparar el juego.\\nCierra la aplicación e inténtalo de nuevo."});
    }});

    /**
     * Current canonical language code. It starts as "pt" and only ever holds a value returned by
     * canonical. volatile makes a write by setLocale on one thread visible to get calls on other
     * threads without further locking.
     */
    private static volatile String locale = "pt";

    /**
     * The private constructor blocks instantiation, since all state lives in static fields.
     */
    private MobileText() {
    }

    /**
     * Collapses any language identifier to "en", "es" or "pt", using "pt" as the fallback. For
     * example, "EN-us" lowercases to "en-us", matches the "en-" prefix and returns "en". "english"
     * is neither "en" nor prefixed by "en-", so it falls through to "pt".
     */
    static String canonical(String value) {
        // Null is treated as an empty string, which matches no branch and yields "pt" instead of
        // throwing. Locale.ROOT keeps the lowercasing independent of the device's default locale,
        // so codes such as "ENG" lowercase the same way on every device.
        String v = value == null ? "" : value.toLowerCase(Locale.ROOT);
        // Only the exact forms "eng" and "en" and the hyphenated prefix "en-" are accepted. An
        // underscore form such as "en_us" does not match and becomes "pt".
        if (v.equals("eng") || v.equals("en") || v.startsWith("en-")) {
            return "en";
        }
        // Spanish accepts "spn", "spa", "es" and the "es-" prefix. "spn" is the same code that
        // folder returns for Spanish in capitalized form ("Spn"), so folder's output fed back
        // through canonical maps to "es" again. The same round trip works for "Eng" and "Por".
        if (v.equals("spn") || v.equals("spa") || v.equals("es") || v.startsWith("es-")) {
            return "es";
        }
        // Every unrecognized value lands here, including the empty string, "pt-BR" and codes such
        // as "fr". Portuguese is therefore the default for anything the two checks above reject.
        return "pt";
    }

    /**
     * Normalizes before storing, so the shared field never holds anything other than the three
     * canonical codes. That guarantee is what lets get compare against "pt" and "en" and assume
     * every other value is "es". Passing null or an unknown code resets the language to
     * Portuguese.
     */
    static void setLocale(String value) {
        locale = canonical(value);
    }

    /**
     * Returns the canonical code last stored, or "pt" if setLocale has never been called.
     */
    static String locale() {
        return locale;
    }

    /**
     * Maps a language identifier to a capitalized three-letter name, "Eng", "Spn" or "Por". It
     * reads only its argument and never the stored locale. It goes through canonical first, so
     * "es-MX" yields "Spn", while null or an unknown code yields "Por".
     */
    static String folder(String value) {
        String language = canonical(value);
        if (language.equals("en")) {
            return "Eng";
        }
        if (language.equals("es")) {
            return "Spn";
        }
        return "Por";
    }

    /**
     * Translates one interface string into the current language. The source is returned unchanged
     * when the language is Portuguese or the string has no table entry, so an untranslated string
     * still displays in Portuguese. For example, with locale "en", "Fechar" returns "Close". With
     * locale "es", "Fechar" returns "Cerrar". An unknown string such as "Teste" returns "Teste" in
     * any language.
     */
    static String get(String source) {
        // A null source yields the empty string instead of null, so callers can pass the result
        // straight into text concatenation or a view without a null check.
        if (source == null) {
            return "";
        }
        // The volatile field is read once into a local variable. The comparisons below then use
        // one consistent value even if setLocale runs on another thread during the call.
        String language = locale;
        // The array returned here belongs to the table. It is read and never modified, so the
        // shared entries stay the same for all callers.
        String[] translations = TEXT.get(source);
        // A missing entry and a Portuguese locale both fall back to the source. The table is
        // consulted only when a translation is both needed and available.
        if (translations == null || language.equals("pt")) {
            return source;
        }
        // By this point the language is "en" or "es", because canonical produces only three values
        // and "pt" has already returned. Anything that is not "en" therefore selects the Spanish
        // slot at index 1.
        return language.equals("en") ? translations[0] : translations[1];
    }
}
