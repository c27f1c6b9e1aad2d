/*
 * Starts the JavaFX program: the window is built from the BfmPro.fxml layout beside this class and
 * titled. Scene and stage then go to the layout's controller through onLoaded before the window is
 * shown.
 */
import com.essex.core.EssexApp;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class BfmAppPro extends Application {

	@Override
	public void start(Stage stage) throws Exception {

		FXMLLoader loader = new FXMLLoader(getClass().getResource("BfmPro.fxml"));
		Parent root = loader.load();
		Scene scene = new Scene(root);

		stage.setTitle(EssexApp.appDetailName);
		stage.setScene(scene);

		BfmControllerPro controller = loader.getController();
		controller.onLoaded(scene, stage);

		stage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
